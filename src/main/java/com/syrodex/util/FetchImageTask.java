/*
 * AsyncTask that downloads the image at params[0] off the main thread and decodes it into a
 * Bitmap. On the main thread it passes the URL and bitmap to an ImageResponseHandler. close()
 * clears the handler under the same lock deliverBitmap uses, so a result arriving after close is
 * dropped instead of delivered.
 */
package com.syrodex.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.syrodex.sdk.RFMConstants;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class FetchImageTask extends AsyncTask<String, Void, Bitmap>
{
	private Boolean				loading	= false;
	private ImageResponseHandler	responseHandler;
	private String				url;

	public FetchImageTask(ImageResponseHandler _imageResponseImpl)
	{
		super();
		responseHandler = _imageResponseImpl;
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{
		return fetchBitmap(params);
	}

	protected Bitmap fetchBitmap(String... params)
	{
		Bitmap bmp = null;
		InputStream in = null;
		URLConnection urlConnection = null;

		try
		{
			// Only the first parameter is used; with none, no request is made and the handler gets
			// a null bitmap.
			if (params != null && params.length > 0)
			{
				url = params[0];
				loading = true;
				URL imageUrl = new URL(url);
				urlConnection = imageUrl.openConnection();
				// Only the connect time is bounded, at HTTPREQUEST_TIMEOUT (3000 ms); reads have no
				// timeout set here.
				urlConnection.setConnectTimeout(RFMConstants.HTTPREQUEST_TIMEOUT);
				in = new BufferedInputStream(urlConnection.getInputStream());
				// decodeStream returns null when the bytes are not a decodable image, so the
				// handler can get null without any exception.
				bmp = BitmapFactory.decodeStream(in);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			if(RFMLog.canLogErr())
			{
				Log.e("FetchImageTask", "An error occurred while downloading image " + url);
			}
			bmp = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			if(RFMLog.canLogErr())
			{
				Log.e("FetchImageTask", "An error occurred while downloading image " + url);
			}
			bmp = null;
		}
		finally
		{
			// The stream and the connection are closed whether the download worked or not.
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			if (urlConnection instanceof HttpURLConnection)
			{
				((HttpURLConnection) urlConnection).disconnect();
			}
		}
		return bmp;
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		deliverBitmap(result);
	}

	protected void deliverBitmap(Bitmap _bmp)
	{

		synchronized (this)
		{
			if (responseHandler != null)
			{
				loading = false;
				// The error argument is always null; a failed download shows only as a null
				// bitmap.
				responseHandler.sendResponse(url, _bmp, null);
			}
		}
	}

	public void close()
	{
		synchronized (this)
		{
			loading = false;
			responseHandler = null;
			url = null;
		}
	}
}
