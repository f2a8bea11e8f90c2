/*
 * Sends each synchronization call as a UTF-8 POST over MIDP's HttpConnection and returns the
 * answer body as a string. The typed methods only choose the operation name and, for the fetch
 * calls, send an empty body. The endpoint comes from the stub's property table, so it must be set
 * there before any call.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.xml.rpc.Stub;

/**
 * Client of the synchronization service of the desktop peer. Each call is an HTTP POST to the endpoint
 * address followed by the name of the call; the body carries the argument, the answer the result.
 */
public final class SyncStub implements Stub {

	private Hashtable properties = new Hashtable();

	public final void _setProperty(String pName, Object pValue) {
		properties.put(pName, pValue);
	}

	public final Object _getProperty(String pName) {
		return properties.get(pName);
	}

	public final Iterator _getPropertyNames() {
		return properties.keySet().iterator();
	}

	/**
	 * @param pHash the hash of the master password
	 * @return whether the desktop has the same master password
	 */
	public final boolean authenticate(String pHash) throws RemoteException {
		// Only the exact answer "true" counts as authenticated; any other text gives false.
		return call("authenticate", pHash).equals("true");
	}

	public final void uploadNew(String pCatalog) throws RemoteException {
		call("uploadNew", pCatalog);
	}

	public final void uploadUpdated(String pCatalog) throws RemoteException {
		call("uploadUpdated", pCatalog);
	}

	public final void uploadDeleted(String pCatalog) throws RemoteException {
		call("uploadDeleted", pCatalog);
	}

	public final String fetchNew() throws RemoteException {
		return call("fetchNew", "");
	}

	public final String fetchChanged() throws RemoteException {
		return call("fetchChanged", "");
	}

	public final String fetchDeleted() throws RemoteException {
		return call("fetchDeleted", "");
	}

	private String call(String pOperation, String pArgument) throws RemoteException {
		String endpoint = (String) properties.get(ENDPOINT_ADDRESS_PROPERTY);
		HttpConnection connection = null;
		try {
			// The operation name is appended to the endpoint with nothing between them, so the
			// endpoint must end with its own separator.
			connection = (HttpConnection) Connector.open(endpoint + pOperation);
			connection.setRequestMethod(HttpConnection.POST);
			byte[] request = pArgument.getBytes("UTF-8");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// Content-Length is the UTF-8 byte count, which differs from the character count for
			// non-ASCII text.
			connection.setRequestProperty("Content-Length", String.valueOf(request.length));
			OutputStream out = connection.openOutputStream();
			out.write(request);
			out.close();
			int status = connection.getResponseCode();
			// Any status other than 200 fails the call before the body is read.
			if (status != HttpConnection.HTTP_OK) {
				throw new RemoteException(pOperation + ": HTTP " + status);
			}
			InputStream in = connection.openInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			int oneByte;
			while ((oneByte = in.read()) != -1) {
				answer.write(oneByte);
			}
			in.close();
			return new String(answer.toByteArray(), "UTF-8");
		} catch (RemoteException e) {
			// RemoteException extends IOException, so it is rethrown here first to keep it from
			// being wrapped again below.
			throw e;
		} catch (IOException e) {
			throw new RemoteException(pOperation + ": " + e.getMessage());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException e) {
					// A failure on close is only printed, so it cannot hide the result or the
					// earlier exception.
					e.printStackTrace();
				}
			}
		}
	}

}
