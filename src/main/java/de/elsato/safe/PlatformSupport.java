/*
 * Detects once whether the device offers the file connection API and XML support, and caches both
 * answers in a lazily created singleton. File support is read from a system property. XML support
 * needs two properties, or else a successful probe of the SAX parser factory and RemoteException
 * classes.
 */
package de.elsato.safe;

import java.rmi.RemoteException;

import javax.xml.parsers.SAXParserFactory;

public final class PlatformSupport
{

    private boolean fileApiSupported;
    private boolean xmlSupported;
    private static PlatformSupport instance = null;

    private PlatformSupport()
    {
        String fileApiVersion = System.getProperty("microedition.io.file.FileConnection.version");
        // Any non-null version string counts; its value is not checked.
        if(fileApiVersion != null)
        {
            fileApiSupported = true;
        } else
        {
            fileApiSupported = false;
        }
        String jaxpVersion = System.getProperty("xml.jaxp.subset.version");
        String rpcVersion = System.getProperty("xml.rpc.subset.version");
        // Both subset properties must be present. One alone falls through to the class probe.
        if(jaxpVersion != null && rpcVersion != null)
        {
            xmlSupported = true;
        } else
        {
            xmlSupported = false;
            // Without the properties, probe for the XML parser and RPC classes directly
            try
            {
                // If either class is absent, the resulting Error or exception is caught as
                // Throwable and xmlSupported stays false.
                SAXParserFactory.newInstance();
                new RemoteException("Test");
                // Reached only when both probes succeed.
                xmlSupported = true;
            }
            catch(Throwable throwable) { }
        }
    }

    /**
     * The first call fixes both answers for the rest of the run.
     */
    static PlatformSupport getInstance()
    {
        if(instance == null)
            instance = new PlatformSupport();
        return instance;
    }

    public final boolean isFileApiSupported()
    {
        return fileApiSupported;
    }

    public final boolean isXmlSupported()
    {
        return xmlSupported;
    }

}
