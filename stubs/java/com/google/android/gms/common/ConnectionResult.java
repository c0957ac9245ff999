// Stand-in for Google Play services (the served AARs need the Play services app, which no machine
// here has): only the members the app calls, doing plain local work.
package com.google.android.gms.common;

public class ConnectionResult
{
}
