package de.elsato.safe;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Test helper: runs a stand-in of stubs/ as a process until it is closed. */
final class Peer implements AutoCloseable {

	private final Process process;

	Peer(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of("python3"));
		command.addAll(List.of(args));
		process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
		String line = out.readLine();
		if (line == null || !line.contains("listening")) {
			throw new AssertionError("stand-in did not start: " + args[0]);
		}
	}

	/** The desktop peer with the given master password and desktop catalog. */
	static Peer sync(String password, Path catalog, String... pending) throws Exception {
		List<String> args = new ArrayList<>(List.of("stubs/sync_peer.py", "--password", password, "--catalog", catalog.toString()));
		args.addAll(List.of(pending));
		return new Peer(args.toArray(new String[0]));
	}

	@Override
	public void close() throws Exception {
		process.destroy();
		process.waitFor();
	}
}
