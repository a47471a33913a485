/*
 * Decodes bitmaps from the app's assets on an IO thread and sets them on an ImageView on the main
 * thread. Callers pass their own CompositeDisposable, so clearing it drops loads still in flight.
 */
package workout.fitness.health.helpers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.ImageView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference
import workout.fitness.health.fragments.ErrorLogger

/**
 * Loads the pictures shipped in the assets; the files are plain images.
 */
class CipherHelper private constructor(context: Context) {
    private val assets = context.applicationContext.assets

    /**
     * Reads the picture off the main thread and sets it only if the view still exists; the load
     * ends with the disposables.
     */
    fun loadImage(imageView: WeakReference<ImageView>, path: String, disposables: CompositeDisposable) {
        // A missing asset throws from open, and a file that BitmapFactory cannot decode yields
        // null, which RxJava 2 treats as an error. Both cases go to ErrorLogger, and the view
        // keeps its old picture.
        disposables.add(Single.fromCallable<Bitmap> { assets.open(path).use { BitmapFactory.decodeStream(it) } }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ bitmap -> imageView.get()?.setImageBitmap(bitmap) }, ErrorLogger))
    }

    companion object {
        /**
         * A light object that holds only the assets, so each caller gets its own.
         */
        fun getInstance(context: Context): CipherHelper = CipherHelper(context)
    }
}
