package unnamed;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Stack;

public class BoshStream implements HttpCallback, XmlHandler {

    private String to, url;
    private XmlParser xmlParser = null;
    private PacketDispatcher streamListener = null;

    private Stack stanzaStack = null;

    private int requestId = 1;
    private String sessionId;
    private int pollingInterval = 1000;
    private String cookie = null;
    private boolean sessionStarting;

    public BoshStream(String to, String url, PacketListener listener) {
        this.to = to;
        this.url = url;
        cookie = null;
        sessionId = null;
        sessionStarting = true;
        stanzaStack = new Stack();

        streamListener = new PacketDispatcher(listener);
        xmlParser = new XmlParser(this);

        sendStreamHeader();
    }

    public int getPollingInterval() {
        return pollingInterval;
    }

    private void sendStreamHeader() {
        XmlElement element = XmppBuilder.buildHttpBindBody(to);
        send(element);
        element = null;
    }

    public void restartStream() {
        stanzaStack.removeAllElements();
        XmlElement element = XmppBuilder.buildHttpBindRestart(to);
        send(element);
        element = null;
    }

    public void close() {
        try {
            XmlElement element = XmppBuilder.buildHttpBindTerminate();
            send(element);

            element = null;
        } catch (IOException ex) {
            //do nothing
        } finally {
            if (streamListener != null) {
                streamListener.stop();
            }

            if (xmlParser != null) {
                xmlParser.stop();
            }

            if (stanzaStack != null) {
                stanzaStack.removeAllElements();
            }

            HttpQueue.getInstance().clear();
        }
    }

    public void send(XmlElement stanza) {
        sendStanza(stanza, false);
    }

    public void sendStanza(XmlElement stanza, boolean async) {
        if (stanza.getAttribute("sid") != null) {
            stanza.setAttribute("sid", sessionId);
        }

        stanza.setAttribute("rid", String.valueOf(requestId));
        requestId++;

        postBody(stanza.toString(), async);
    }

    private void postBody(String data, boolean async) {
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod("POST");
        try {
            request.setBody(data.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            ErrorHandler.logThrowable(ex, "BoshStream.send(String data)");
        }
        request.setHeader("Content-Type", "text/xml; charset=utf-8");
        request.setHeader("Connection", "close");
        request.addResponseHeader("Set-Cookie");
        request.setCallback(this);
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
        }
        request.setKeepAlive(true);
        request.setAsync(async);

        HttpQueue.getInstance().enqueue(request);
    }

    public void onStartTag(String tagName, Hashtable attributes) {
        XmlElement element = null;

        if (tagName.equals("body") && attributes != null) {
            if (attributes.get("type") != null
                    && attributes.get("type").equals("terminate")) {
                if (attributes.get("condition") != null) {
                    sessionStarting = false;
                    streamListener.disconnect();
                    return;
                }
            }

            if (sessionStarting) {
                sessionId = (String) attributes.get("sid");
                pollingInterval = 1000 * Integer.valueOf(
                        (String) attributes.get("polling")).intValue();

                if (((String) attributes.get("authid")) != null) {
                    sessionStarting = false;

                    try {
                        XmlElement result = XmppBuilder.buildHttpBindHandshakeStart();
                        send(result);

                        result = null;
                    } catch (IOException ex) {
                        streamListener.disconnect();
                    }
                }

                return;
            }

            String ns = (String) attributes.get("xmlns");
            if (ns != null
                    && ns.equals("http://jabber.org/protocol/httpbind")) {
                return;
            }
        }

        element = null;

        if (tagName.equals("message")) {
            element = new MessageStanza(attributes);
        } else if (tagName.equals("iq")) {
            element = new IqStanza(attributes);
        } else if (tagName.equals("presence")) {
            element = new PresenceStanza(attributes);
        } else if (tagName.equals("hskchallenge")
                || tagName.equals("hsksuccess")) {
            element = new XmlElement(tagName, attributes);
        } else {
            element = new XmlElement(tagName, attributes);
        }

        if (element != null) {
                stanzaStack.push(element);
        }
    }

    public void onText(String text) {
        if (!stanzaStack.empty()) {
            ((XmlElement) stanzaStack.peek()).setText(text);
        }
    }

    public void onEndTag(String tagEnd) {
        if (!stanzaStack.empty()) {
            XmlElement child = (XmlElement) stanzaStack.pop();

            if (stanzaStack.empty()) {
                streamListener.enqueue(child);
            } else {
                ((XmlElement) stanzaStack.peek()).addChild(child);
            }
        }
    }

    public void onParseError() {
    }

    public void onFailure(Throwable e) {
        if (e instanceof SecurityException) {
            SessionController.getInstance().onError();
        } else {
            streamListener.disconnect();
        }

        ErrorHandler.logThrowable(e, "BoshStream.exceptionLaunched()");
    }

    public void onResponse(HttpRequest request, HttpResponse2 response) {
        InputStreamReader reader = null;

        try {
            switch (response.getStatusCode()) {
                case 400:
                case 403:
                case 404:
                    break;
                default:
                    if (cookie == null) {
                        cookie = response.getHeader("Set-Cookie");
                    }

                    reader = new InputStreamReader(response.getBodyStream());
                    synchronized (xmlParser) {
                        xmlParser.parse(reader);
                        xmlParser.stop();
                    }

            }
        } catch (Exception ex) {
            ErrorHandler.logThrowable(ex, "BoshStream.httpResponseReceived()");
        } finally {
            response.release();

            try {
                if (reader != null) {
                    reader.close();
                    reader = null;
                }
            } catch (Exception ex) {
                //do nothing
            }
        }
    }
}
