/*
 * Answers HTTP requests for a locked media file by streaming its .lck file, undoing the lock's
 * one-byte shift on the first block and taking the MIME type from the original name.
 */
package org.mortbay.ijetty.handler;

import android.webkit.MimeTypeMap;

import com.valvatro.mozz.FileSystemActivity;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Serves a locked file to the video player: /?video=PATH answers with the bytes of PATH.lck, its
 * first block shifted back by one, so the player reads the original file.
 */
public class DefaultHandler extends AbstractHandler {

    public void handle(String target, Request baseRequest, HttpServletRequest request,
            HttpServletResponse response) throws IOException, ServletException {
        // Marked handled up front, so the 404 answer below also ends the request here.
        baseRequest.setHandled(true);
        String path = request.getParameter("video");
        File locked = new File(path + ".lck");
        // A missing parameter, a missing file or a folder of that name all give 404.
        if (path == null || !locked.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        RandomAccessFile raf = new RandomAccessFile(locked, "r");
        try {
            // The type comes from the original extension, e.g. clip.mp4 gives mp4 and video/mp4.
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    path.substring(path.lastIndexOf('.') + 1).toLowerCase());
            response.setContentType(type != null ? type : "application/octet-stream");
            // Undoing the shift keeps every byte, so the locked file's length is the response
            // length.
            response.setContentLength((int) raf.length());

            OutputStream out = response.getOutputStream();
            // The block to unshift is the first ENCODE_BYTES bytes, or the whole file if it is
            // shorter.
            byte[] block = new byte[(int) Math.min(FileSystemActivity.ENCODE_BYTES, raf.length())];
            raf.readFully(block);
            for (int i = 0; i < block.length; i++) {
                // Byte arithmetic wraps: a stored 0x00 becomes 0xFF, the original value that
                // locking turned into 0x00.
                block[i] -= 1;
            }
            out.write(block);
            byte[] buffer = new byte[8192];
            int count;
            // The rest of the file is copied unchanged in reads of up to 8192 bytes.
            while ((count = raf.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            raf.close();
        }
    }
}
