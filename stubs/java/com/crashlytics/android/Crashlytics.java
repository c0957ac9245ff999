// Stand-in for the Crashlytics kit (not served by any registry): a plain object handed to
// Fabric.with, which reports nothing.
package com.crashlytics.android;

public class Crashlytics
{
}
