package com.elvalio.itelmobiledialer.signalling;

import android.os.AsyncTask;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProvIpFetchTask extends AsyncTask
{
  final StunManager owner;

  ProvIpFetchTask(final StunManager owner)
  {
    this.owner = owner;
  }

  protected final Object doInBackground(final Object[] urls)
  {
    return fetchProviderAddress();
  }

  protected final void onPostExecute(final Object result)
  {
    final String addressString = (String) result;
    if (addressString.length() == 0) {
      return;
    }
    final ByteArray data = new ByteArray(addressString);
    RandomUtil.saveToFile(owner.provider.service, "FB_PROV_IP.txt", data.arr, 0, data.length);
    owner.populateServers();
    owner.state = 1;
    owner.setState(2);
  }

  private String fetchProviderAddress()
  {
    String fbPostContent;
    String postMessage;
    String ipString = "";
    try {
      fbPostContent = owner.fetchFacebookPost();
      if (fbPostContent != null) {
        try {
          final JSONObject json = new JSONObject(fbPostContent);
          final JSONArray posts = json.getJSONArray("data");
          for (int index = 0; index < posts.length(); index++) {
            final JSONObject post = posts.getJSONObject(index);
            if (!post.isNull("message")) {
              postMessage = post.getString("message");
              if (postMessage.startsWith(StunManager.platformTag)) {
                ipString = postMessage.substring(StunManager.platformTag.length());
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ipString;
  }
}
