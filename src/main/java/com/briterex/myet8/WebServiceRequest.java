/*
 * Asks a web service over SOAP 1.2 for the phoneme data of a sentence, then pulls the "Phoneme"
 * field out of the JSON that the reply wraps in GenSentencePhonemeDataResult tags. getPhonemeData
 * builds the envelope with getRequestPhonemeMessage (auth header with a key and a value computed
 * from it, language code, escaped sentence), posts it as UTF-8, reads the reply through
 * convertStreamToString and parses it. URL and language are fixed per instance. null comes back
 * when the request fails or the reply lacks the expected content.
 */
package com.briterex.myet8;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceRequest {

	URL 	webServiceUrl;
	int     language = 0;

	public WebServiceRequest(URL webServiceUrl, int language) {
		this.language   = language;
		this.webServiceUrl    = webServiceUrl;
	}	

	/**
	 * Each call opens its own connection and disconnects it in the finally block, on success and
	 * on failure alike.
	 */
	public String getPhonemeData(String sentence) {

        HttpURLConnection webServiceConnection = null;
        try {
            String message = WebServiceRequest.getRequestPhonemeMessage(language, sentence);

            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);

            webServiceConnection = (HttpURLConnection) webServiceUrl.openConnection();

            // set parameters
            webServiceConnection.setDoOutput(true);
            webServiceConnection.setDoInput(true);
            webServiceConnection.setRequestMethod("POST");

            webServiceConnection.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            // The length is the UTF-8 byte count, not the character count, because fixed-length
            // streaming needs exactly that many bytes written.
            webServiceConnection.setFixedLengthStreamingMode(messageBytes.length);

            // Send POST output.
            DataOutputStream printout = new DataOutputStream(webServiceConnection
                    .getOutputStream());
            printout.write(messageBytes);
            printout.flush();
            printout.close();

            // HttpURLConnection's getInputStream throws IOException for HTTP error statuses, so
            // those also end in the catch below.
            String webServiceResponseString = convertStreamToString(webServiceConnection.getInputStream());

            String phonemeString = getPhonemeDataFromWebServiceResponse(webServiceResponseString);

            return phonemeString;

        }  catch (IOException e) {
            Log.i("getPhonemeData", "IOException");
        } finally {
            if (webServiceConnection != null) {
                webServiceConnection.disconnect();
            }
        }

        // Parsing an empty string gives null, because splitting "" yields one element.
        return getPhonemeDataFromWebServiceResponse("") ;
    }

    /**
     * Takes the text between the opening and closing result tags as JSON. Example:
     * "<GenSentencePhonemeDataResult>{\"Phoneme\":\"ab\"}</GenSentencePhonemeDataResult>" gives
     * "ab". With no opening tag the result is null; invalid JSON or a missing Phoneme key throws
     * JSONException, which is logged, and null is returned.
     */
    private String getPhonemeDataFromWebServiceResponse(String webServiceResponseString) {
		
		String result = null;

        String[] strings = webServiceResponseString.split("<GenSentencePhonemeDataResult>");
        if (strings.length < 2) {
            return result;
        }

        String tmp = strings[1];
        String[] subStrings = tmp.split("</GenSentencePhonemeDataResult>");
        String json = subStrings[0];

        try {
            JSONObject obj = new JSONObject(json);
            result = obj.getString("Phoneme");
        } catch (JSONException jsonException) {
            Log.e("GetPhoneme", "JSONException!");
        }

        return result;
    }

    private static String getRequestPhonemeMessage(int language, String sentence) {

        // The auth value is derived from the key by getChecksum, so both must change together.
        String message =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                        "<soap12:Envelope " +
                        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
                        "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
                        "xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">" +
                        "<soap12:Header>" +
                        "<AuthHeader xmlns=\"http://www.service.example/MyCombine\">" +
                        "<authKey>" + "56" + "</authKey>" +
                        "<authVal>" + getChecksum("56") + "</authVal>" +
                        "</AuthHeader>" +
                        "</soap12:Header>" +
                        "<soap12:Body>" +
                        "<GenSentencePhonemeData xmlns=\"http://www.service.example/MyCombine\">" +
                        "<Lang>" + language + "</Lang>" +
                        "<Sentence>" + escapeXml(sentence) + "</Sentence>" +
                        "</GenSentencePhonemeData>" +
                        "</soap12:Body>" +
                        "</soap12:Envelope>";

        return message;
    }

    // Escapes XML special characters so the text can be embedded in the request body
    private static String escapeXml(String text) {
        // null passes through, and concatenation then writes the text "null" into the Sentence
        // element.
        if (text == null) {
            return null;
        }
        // "&" must be replaced first. Done later, it would re-escape the "&" of entities already
        // inserted, so "<" would become "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    private static String getChecksum(String versionString) {
        // Throws NumberFormatException for input that is not an int; every step is int arithmetic,
        // so the division truncates.
        int versionCode = Integer.parseInt(versionString);
        return Integer.toString((5 * (versionCode % 39) + 4 * (versionCode % 725) * (versionCode % 725) + (versionCode * (versionCode + 8) / 71) + 1308));
	}

    public String convertStreamToString(InputStream is) {

        // readLine drops line separators, so lines are joined with no breaks; the tag search works
        // on this joined text. On a read error, whatever was read so far is returned, and the
        // stream is closed in every case.
        String resultString = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
            String line = "";
            while((line = reader.readLine()) != null) {
                resultString += line;
            }

        } catch (UnsupportedEncodingException e) {
            Log.e("convertStreamToString", "UnsupportedEncodingException!");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return resultString;
    }
	
}
