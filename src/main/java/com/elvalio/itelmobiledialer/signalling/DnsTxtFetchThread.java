package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ByteCodec;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

final class DnsTxtFetchThread extends Thread
{
  final StunManager owner;
  URL url = null;
  HttpsURLConnection connection = null;
  String hostPrefix = null;

  Random random = new Random();
  String queryUrl;
  String dnsUrlPrefix = "https://dns.google.com/resolve?name=";
  String dnsUrlSuffix = ".voip.example&type=TXT";
  String[] txtRecords = null;
  ByteArray result;
  int channelId;

  public DnsTxtFetchThread(final StunManager owner, final ByteArray result, final int channelId,
      final String hostPrefix)
  {
    super();
    this.owner = owner;
    if (SIPProvider.dialerType == SIPProvider.DialerType.TEST) {
      queryUrl = "https://dns.google.com/resolve?name=prov.test.voip.example&type=TXT";
    } else {
      queryUrl = "https://dns.google.com/resolve?name=prov.subdomain.list.voip.example&type=TXT";
    }
    this.result = result;
    this.channelId = channelId;
    this.hostPrefix = hostPrefix;
    start();
  }

  public final void run()
  {
    txtRecords = queryTxtRecords(queryUrl);
    if (txtRecords == null) {
      return;
    }
    try {
      String subdomain = txtRecords[RandomUtil.randomInt() % txtRecords.length];
      url = new URL(dnsUrlPrefix + hostPrefix + subdomain + dnsUrlSuffix);
      connection = (HttpsURLConnection) url.openConnection();
      InputStream inputStream = new BufferedInputStream(connection.getInputStream());
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      try {
        while ((line = bufferedReader.readLine()) != null) {
          stringBuilder.append(line + "\n");
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      String hex = extractTxtData(stringBuilder.toString());
      result = new ByteArray(hex);
      result.length = ByteCodec.decode(result.arr, 0, result.length);
      owner.parseStunResponse(result.arr, result.length, channelId);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  // concatenates the "data" values of the TXT answers in a DNS-over-HTTPS JSON response
  private static String extractTxtData(final String s)
  {
    String hex = "";
    final String[] groups = s.split("\\\"\"");
    for (int i = 0; i < groups.length - 1; i++) {
      hex += groups[i].substring(groups[i].indexOf("\"data\": \"\\\"")
          + "\"data\": \"\\\"".length(), groups[i].length() - 1);
    }
    return hex;
  }

  private String[] queryTxtRecords(final String urlString)
  {
    try {
      url = new URL(urlString);
      connection = (HttpsURLConnection) url.openConnection();
      InputStream inputStream = new BufferedInputStream(connection.getInputStream());
      BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder stringBuilder = new StringBuilder();
      String line;
      try {
        while ((line = bufferedReader.readLine()) != null) {
          stringBuilder.append(line + "\n");
        }
      } catch (IOException e) {
        throw new RuntimeException(e);
      } finally {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      String dnsResponse = stringBuilder.toString();

      return extractTxtData(dnsResponse).split(";");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return null;
  }
}
