/*
 * Empty final class that declares no members.
 */
package com.mivorio.dev245803.app290233;

public final class AppConstants
{
}
