/*
 * Downloads the user's own picture, addressed by the username under the profile's picture base
 * URL, into the private file profile_picture through GroupPicDownloadTask's shared download. A
 * failure is ignored.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Fetches the user's picture from profilePictureBaseUrl into profile_picture. */
final class ProfilePicDownloadTask implements Runnable
{
  private final DialerService service;

  ProfilePicDownloadTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    GroupPicDownloadTask.download(service, SIPProvider.getConfig().profilePictureBaseUrl + service.getUsername(),
        "profile_picture");
  }
}
