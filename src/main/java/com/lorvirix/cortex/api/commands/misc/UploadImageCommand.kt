package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap

import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload

/**
 * Uploads an image to an upload slot; once it is sent, the image is also cached as the facet's.
 */
class UploadImageCommand(private val assetUploader: AssetUploader) {
    fun execute(image: Bitmap, fileUpload: FileUpload, facet: Facet?, callback: ObjectFaultCallback<Boolean>?) {
        assetUploader.uploadImage(image, fileUpload, ObjectFaultCallback { success, fault ->
            if (success == true) {
                facet?.cacheImage(image, Bitmap.CompressFormat.PNG, null)
            }
            callback?.call(success, fault)
        })
    }
}
