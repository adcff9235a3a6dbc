/*
 * Joins a directory and a file name with one slash, without normalizing: "/out" and "a_b" give
 * "/out/a_b".
 */
package com.lorvirix.axon.managers;

import androidx.annotation.NonNull;

public class PendingResponseUtils
{
    @NonNull
    public static String makePathFrom(String pendingResponseDirectory, String fileName)
    {
        return pendingResponseDirectory + "/" + fileName;
    }
}
