/*
 * Parses an XML error body into a SnappiiApiException, maps selected error codes to localized
 * messages, and tests throwables for the disabled-user and disabled-app codes. fromResponse is the
 * only place here that builds the exception; the other methods read its code through
 * getSnappiiApiErrorCode.
 */
package com.solrafen.snappii.network.exceptions;

import com.solrafen.snappii.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class SnappiiApiExceptionHelper {
    public static SnappiiApiException fromResponse(String responseString, int httpStatusCode) throws ParserConfigurationException, IOException, SAXException {
        final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        // reject DOCTYPE declarations to prevent external entity resolution, where supported
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
        }
        final DocumentBuilder documentBuilder = factory.newDocumentBuilder();
        // getBytes() encodes with the platform default charset before the parser reads the bytes.
        final Document doc = documentBuilder.parse(new ByteArrayInputStream(responseString.getBytes()));
        // These defaults stand when the error element has no code or message child.
        int snappiiCode = SnappiiApiErrorCode.ERROR_CODE_UNKNOWN_ERROR;
        String message = "";

        Map<String, String> nodes = new HashMap<>();

        // Only the first element named "error" is read; its direct children supply every field.
        final Node root = doc.getElementsByTagName("error").item(0);
        // Every direct child is visited, including whitespace text nodes, which DOM names "#text"
        // and which therefore land in nodes. For
        // <error><code>21</code><message>Off</message><field>x</field></error> this gives code 21,
        // message "Off" and nodes {field=x}.
        for (int i = 0; i < root.getChildNodes().getLength(); i++) {

            Node node = root.getChildNodes().item(i);
            final String nodeName = node.getNodeName();
            if ("code".equals(nodeName)) {
                // parseInt throws NumberFormatException if the text is not a bare integer, for
                // example when it is padded with spaces. The exception propagates out of
                // fromResponse.
                snappiiCode = Integer.parseInt(node.getTextContent());
            } else if ("message".equals(nodeName)) {
                message = node.getTextContent();
            } else {
                // Any child that is neither code nor message is kept by name. A repeated name
                // keeps only the last value.
                nodes.put(nodeName, node.getTextContent());
            }
        }

        SnappiiApiException exception = new SnappiiApiException(message, httpStatusCode, snappiiCode);
        exception.setNodes(nodes);
        return exception;
    }

    /**
     * Returns a localized string for codes 21, 22 and 31, using the server message as the fallback
     * text. Every other code returns the server message unchanged.
     */
    public static String getLocalizedMessageError(SnappiiApiException exception) {
        String exceptionMessage = exception.getMessage();

        switch (exception.getSnappiiApiErrorCode()) {
            case USER_ID_DISABLED:
                exceptionMessage = Utils.getLocalString("CommandExceptionCode21", exceptionMessage);
                break;
            case APP_IS_DISABLED:
                exceptionMessage = Utils.getLocalString("CommandExceptionCode22", exceptionMessage);
                break;
            case PDF_PASSWORD_PROTECTED:
                exceptionMessage = Utils.getLocalString("CommandExceptionCode31", exceptionMessage);
        }

        return exceptionMessage;
    }

    /**
     * False for null and for any throwable that is not a SnappiiApiException.
     */
    public static boolean isUserDisabledException(Throwable throwable) {
        return throwable instanceof SnappiiApiException && SnappiiApiErrorCode.USER_ID_DISABLED.equals(((SnappiiApiException) throwable).getSnappiiApiErrorCode());
    }

    public static boolean isAppDisabledException(Throwable throwable) {
        return throwable instanceof SnappiiApiException && SnappiiApiErrorCode.APP_IS_DISABLED.equals(((SnappiiApiException) throwable).getSnappiiApiErrorCode());
    }
}
