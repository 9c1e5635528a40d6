/*
 * Unregisters when a provider exists and marks the dialler unregistered. It removes username,
 * password and TEMP_PIN from the preferences, updates the status display and clears
 * signupPrompted. The splash flow is restarted only when a provider exists.
 */
package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** signOutRunnable: unregisters, clears the stored credentials and shows the sign-up flow again. */
final class SignOutTask implements Runnable
{
  private final DialerService service;

  SignOutTask(final DialerService service)
  {
    this.service = service;
  }

  public void run()
  {
    if (service.sipProvider != null) {
      service.sipProvider.unregister();
    }
    SIPProvider.registered = false;
    service.prefs.edit().remove("username").remove("password").remove("TEMP_PIN").commit();
    service.broadcastRegistrationImage(false);
    service.broadcastDisplayStatus(service.getStatusText(2));
    DialerService.signupPrompted = false;
    if (service.sipProvider != null) {
      service.startSplashFlow();
    }
  }
}
