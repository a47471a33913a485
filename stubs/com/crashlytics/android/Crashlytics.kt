// Stand-in for Crashlytics (com.crashlytics.android), a crash-reporting service that is not rebuilt
// here: the kit that Fabric.with takes, which reports nothing.
package com.crashlytics.android

class Crashlytics
