// Stand-in for the Kotlin Android Extensions' synthetic view properties of layout activity_splash: the
// compiler plugin cannot run in this build, so the properties ActivitySplash uses are written by hand.
package kotlinx.android.synthetic.main.activity_splash

import android.app.Activity
import android.widget.ImageView
import android.widget.TextView
import workout.fitness.health.R

/**
 * Searches anew on each read, whereas the plugin caches the views it finds.
 */
val Activity.img_splash_logo: ImageView
    get() = findViewById<ImageView>(R.id.img_splash_logo)!!

val Activity.txt_tip: TextView
    get() = findViewById<TextView>(R.id.txt_tip)!!

val Activity.txt_app_name: TextView
    get() = findViewById<TextView>(R.id.txt_app_name)!!
