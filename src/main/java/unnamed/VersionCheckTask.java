/*
 * Checks for a newer release by fetching a version text file over HTTP GET. On a 200 response the
 * whole body is read byte by byte, decoded as UTF-8, trimmed and compared with the version string
 * hard-coded below. Any difference, older or newer, opens an UpdateForm showing the fetched text,
 * while a match shows an info alert. Other response codes and IOExceptions produce error alerts.
 */
package unnamed;

import de.elsato.safe.Safe;
import de.elsato.safe.SafeTask;
import de.elsato.safe.UpdateForm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

public final class VersionCheckTask extends SafeTask {
	
	public VersionCheckTask(Safe pSafe) {
		super(pSafe);
	}

	public final void run() {
		HttpConnection hpc = null;
		InputStream input = null;
		try {
			hpc = (HttpConnection)Connector.open("http://updates.example/version.txt");
			hpc.setRequestMethod(HttpConnection.GET);
			hpc.setRequestProperty("Content-Type", "//text plain");
			hpc.setRequestProperty("Connection", "close");   
			// getResponseCode sends the request, so connection failures surface here as
			// IOException.
			int responseCode = hpc.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {					
				input = hpc.openInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int oneByte;
				// Reading until -1 collects the full body whatever any Content-Length header says.
				while ((oneByte = input.read()) != -1) {
					baos.write(oneByte);
				}
				String data = new String(baos.toByteArray(), "utf-8");
				// drop the line break (LF or CR LF) around the version
				data = data.trim();
				baos.close();
				input.close();
				hpc.close();
				// The comparison is exact string equality after trimming, so any extra text in the
				// file counts as a different version.
				if (!data.equals("2.12")) {
					UpdateForm updateForm = new UpdateForm(safe, data);
					safe.getDisplay().setCurrent(updateForm);
				} else {					
					String info = StringUtil.replace(Translator.getInstance().translate("Thelatestversionofisinstalled."), "{0}", "MobileKnox");
					Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Info"), 
							info, 
							null, 
							AlertType.INFO);
					alert.setTimeout(Alert.FOREVER);
					safe.showAlert(alert);
				}
			} else {
				Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
						Translator.getInstance().translate("Errorwhileaccessingversioninformation."), 
						null,
						AlertType.ERROR);		
				alert.setTimeout(Alert.FOREVER);
				safe.showAlert(alert);
			}									
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(e.getMessage());	
			// The exception message is appended so the alert shows the underlying cause.
			String text = Translator.getInstance().translate("Errorwhileaccessingversioninformation.") + " " + e.getMessage() + "...";
			Alert alert = new Alert("MobileKnox - " + Translator.getInstance().translate("Error"), 
					text, 
					null,
					AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			safe.showAlert(alert);
		} finally {
			// Closes whichever of the stream and connection were opened, releasing them on the
			// error and non-200 paths as well.
			try {
				if (input != null) input.close();
				if (hpc != null) hpc.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}	

}
