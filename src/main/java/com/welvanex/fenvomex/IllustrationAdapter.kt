/*
 * Binds each verse to a cell that shows its reference and a thumbnail. The thumbnail is loaded off
 * the main thread from "<id>.png" in the app's files directory, and is downloaded through
 * ScriptureBrain first when the file is absent. Each thumbnail ImageView keeps its pending load
 * task in its tag, so rebinding a recycled cell cancels the earlier load. Clicks reach the
 * listener only for verses with a non-empty id.
 */
package com.welvanex.fenvomex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.welvanex.ListModel

import java.io.File
import java.lang.ref.WeakReference

class IllustrationAdapter(
    private val verses: ArrayList<ListModel>,
    private val clickListener: OnItemClickListener
) : RecyclerView.Adapter<IllustrationAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(verse: ListModel)
    }

    /**
     * inner so that bind can reach the adapter's clickListener.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivThumbnail: ImageView = itemView.findViewById(R.id.ivThumbnail)
        private val tvReference: TextView = itemView.findViewById(R.id.tvReference)

        fun bind(verse: ListModel) {
            tvReference.text = verse.reference

            if (!verse.id.isNullOrEmpty()) {
                itemView.setOnClickListener {
                    clickListener.onItemClick(verse)
                }

                loadIllustration(verse.id)
            } else {
                (ivThumbnail.tag as? LoadImageTask)?.cancel(true)
                ivThumbnail.tag = null
                ivThumbnail.setImageDrawable(null)
                itemView.setOnClickListener(null)
            }
        }

        private fun loadIllustration(verseGuid: String) {
            val loadImageTask = ivThumbnail.tag as? LoadImageTask
            loadImageTask?.cancel(true)

            // Clearing the image first stops a recycled cell from showing the previous verse's
            // picture while the new one loads.
            ivThumbnail.setImageDrawable(null)
            val task = LoadImageTask(ivThumbnail)
            ivThumbnail.tag = task
            // AsyncTask.execute runs tasks one at a time on its default serial executor.
            task.execute(verseGuid)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.cell_illustration_thumbnail, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(verses[position])
    }

    override fun getItemCount(): Int = verses.size

    private class LoadImageTask(imageView: ImageView) : AsyncTask<String, Void, Bitmap?>() {

        /**
         * Held weakly so a pending task does not keep the view alive, and if the view is collected
         * no file is read.
         */
        private val imageViewRef: WeakReference<ImageView> = WeakReference(imageView)

        override fun doInBackground(vararg params: String): Bitmap? {
            // Covers a cancel(true) made before the background work began.
            if (isCancelled) {
                return null
            }

            val verseGuid = params[0]
            val filename = "$verseGuid.png"
            var bitmap: Bitmap? = null

            val context = imageViewRef.get()?.context
            if (context != null) {
                // For example, id "abc" maps to "<filesDir>/abc.png".
                val fullPath = context.filesDir.absolutePath + "/" + filename
                val file = File(fullPath)

                try {
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(fullPath)
                    } else if (ScriptureBrain.getInstance(context)
                            .downloadMediaFile(fullPath) && file.exists()
                    ) {
                        bitmap = BitmapFactory.decodeFile(fullPath)
                    }
                } catch (e: Exception) {
                    // Any failure returns null, which leaves the cleared cell blank.
                    e.printStackTrace()
                }
            }

            return bitmap
        }

        /**
         * AsyncTask skips this method for cancelled tasks, so a cancelled load never sets an
         * image.
         */
        override fun onPostExecute(bitmap: Bitmap?) {
            val imageView = imageViewRef.get()
            if (imageView != null && bitmap != null) {
                imageView.setImageBitmap(bitmap)
            }
        }
    }
}
