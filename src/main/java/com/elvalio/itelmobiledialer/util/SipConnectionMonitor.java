package com.elvalio.itelmobiledialer.util;

/**
 * The type of DialerService.sipMonitor. Nothing in the program creates or calls one, so it has
 * no members.
 */
public final class SipConnectionMonitor
{
}
