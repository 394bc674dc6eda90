/*
 * Wraps a supplied HttpClient for XML work over HTTP. A GET or any other request can be run with
 * its response body streamed straight into a MinimizeXMLParser that calls back into a TagHandler.
 * executeSOAPPost and the two typed execute overloads instead return the raw HttpResponse without
 * checking its status.
 */
package uk.co.weldevan.trafficwalesandroid.utils;

import com.mimminito.minimizeutils.xml.MinimizeXMLParser;
import com.mimminito.minimizeutils.xml.TagHandler;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.xml.sax.InputSource;

public class XMLExecutor {

    private final HttpClient mHttpClient;

    public XMLExecutor(HttpClient client) {
        mHttpClient = client;
    }

    public void executeGet(String url, TagHandler handler) throws Exception {
        execute(new HttpGet(url), handler);
    }

    /**
     * Any status other than 200, including other 2xx codes, throws before the body is read, so the
     * handler sees nothing on failure.
     */
    public void execute(HttpUriRequest request, TagHandler handler) throws Exception {
        HttpResponse httpResponse = mHttpClient.execute(request);

        if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throw new Exception("Bad Server Response");
        }

        InputStream content = httpResponse.getEntity().getContent();

        MinimizeXMLParser parser = new MinimizeXMLParser();
        parser.setElementHandler(handler);
        parser.parse(new InputSource(content));
    }

    /**
     * Wraps the SOAP envelope as a UTF-8 body and posts it with the given SOAPAction header.
     */
    public HttpResponse executeSOAPPost(String URL, String soapEnv, String action) throws Exception {
        HttpPost httpPost = new HttpPost(URL);
        StringEntity se = new StringEntity(soapEnv, HTTP.UTF_8);
        se.setContentType("text/xml");
        httpPost.setHeader(HTTP.CONTENT_TYPE, "application/soap+xml;charset=UTF-8");
        httpPost.setHeader("SOAPAction", action);
        httpPost.setEntity(se);
        return execute(httpPost);
    }

    public HttpResponse execute(HttpPost httpPost) throws Exception {
        return mHttpClient.execute(httpPost);
    }

    public HttpResponse execute(HttpGet httpGet) throws Exception {
        return mHttpClient.execute(httpGet);
    }
}
