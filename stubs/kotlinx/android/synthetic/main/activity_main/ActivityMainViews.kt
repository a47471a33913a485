// Stand-in for the Kotlin Android Extensions' synthetic view property of layout activity_main: the
// compiler plugin cannot run in this build, so the property ActivityMain uses is written by hand.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.ashokvarma.bottomnavigation.BottomNavigationBar
import workout.fitness.health.R

/**
 * Finds the view anew on each read, whereas the plugin caches it.
 */
val Activity.bottom_bar: BottomNavigationBar
    get() = findViewById<BottomNavigationBar>(R.id.bottom_bar)!!
