/*
 * Reads, overwrites and deletes one private app file. The name is worked out once, in the
 * constructor, so this object keeps using the same file even if the stored user changes later. For
 * example, a template "offline_%s" with IM name "abc_QQ" gives "offline_abc_QQ".
 */
package com.bravenix.xrun.offline;

import android.content.Context;

import com.bravenix.xrun.model.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A private file of the app holding one string. Its name is the given template with %s filled by
 * the user's IM name (openid_platform, "_" for a guest), so each user has a file of their own.
 */
public class OfflineFile
{
	private Context mContext;
	private String mFileName;

	public OfflineFile(Context context, String nameTemplate)
	{
		mContext = context;
		mFileName = String.format(nameTemplate, UserInfo.getUser(context).getIMName());
	}

	/**
	 * The stored text, or null when there is no file or it cannot be read.
	 */
	public String getFileContent()
	{
		try
		{
			// A missing file throws FileNotFoundException, which is an IOException, so it lands in
			// the catch and the method returns null.
			FileInputStream in = mContext.openFileInput(mFileName);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
			}
			in.close();
			// The bytes are decoded once, after every chunk is joined, so a multi-byte character
			// that straddles an 8192-byte chunk boundary is not split.
			return out.toString("UTF-8");
		} catch (IOException e)
		{
			return null;
		}
	}

	public void saveFile(String content)
	{
		try
		{
			// MODE_PRIVATE replaces the whole content rather than appending. Failures are only
			// printed, so the caller cannot tell that a save did not happen.
			FileOutputStream out = mContext.openFileOutput(mFileName, Context.MODE_PRIVATE);
			out.write(content.getBytes("UTF-8"));
			out.close();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void deleteFile()
	{
		mContext.deleteFile(mFileName);
	}
}
