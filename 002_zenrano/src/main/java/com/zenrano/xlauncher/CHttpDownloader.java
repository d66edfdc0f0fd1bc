package com.zenrano.xlauncher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

/**
 * Downloads files through a HTTP connection.
 * 
 */
public class CHttpDownloader
{
	/**
	 * Header in every trace of the launcher to reduce ambiguity and improve visibility.
	 */
	static final String TRACE_HEADER = "    {http download }  ";
	
	/**
	 * Gets the release numbers contained in the given address.
	 * 
	 * @param address
	 *            the address where to download to release numbers of the product to be updated.
	 * @return a vector containing all the release numbers found (just the release numbers, not
	 *         replacement path ).
	 */
	public Vector<String> getReleaseNumbers(String address)
	{
		int releaseNb = 0;
		Vector<String> result = new Vector<String>();
		BufferedReader buffReader = null;
		try
		{
			URLConnection urlConnection = (new URL(address)).openConnection();
			InputStream reader = ((HttpURLConnection) urlConnection).getInputStream();
			buffReader = new BufferedReader(new InputStreamReader(reader));

			String releaseNumber = null;
			StringBuffer docStringBuffer = new StringBuffer();
			String tempString;
			
			int startDigitIndex;
			int endDigitIndex;
			// parsing html file to find release numbers
			while ((tempString = buffReader.readLine()) != null)
			{
				if (tempString.indexOf("<a href=\"") >= 0)
				{
					startDigitIndex = tempString.indexOf("<tt>");
					endDigitIndex = tempString.indexOf("</tt>", startDigitIndex + 4);
					if (startDigitIndex > 0 && endDigitIndex >= 0)
					{
						releaseNumber = tempString.substring(startDigitIndex + 4, endDigitIndex);
						try
						{
							result.add(releaseNumber);
							System.out.println(TRACE_HEADER + "release: " + releaseNumber);
							releaseNb++;
						}
						catch (NumberFormatException nfe)
						{
						}
					}
				}
				docStringBuffer.append(tempString);
			}
			reader.close();
			buffReader.close();
		}
		catch (java.io.IOException exc)
		{
			System.out.println("IOException");
		}
		finally
		{
			if (buffReader != null)
			{
				try
				{
					buffReader.close();
				}
				catch (IOException closeExc)
				{
				}
			}
		}

		System.out.println(TRACE_HEADER + "nb releases: " + releaseNb);
		return result;
	}

	/**
	 * Downloads the file at the given address.
	 * 
	 * @param file
	 *            the new File object where to write the downloaded data.
	 * @param url
	 *            the address from where to download data.
	 * @return true if the download succeed. False otherwise.
	 */
	public boolean downloadFile(File file, String url)
	{
		int currentByteValue;
		FileOutputStream fileOutputStream = null;
		int writtenByteCounter = 0;
		try
		{
			URLConnection urlFileConnection = (new URL(url)).openConnection();
			InputStream fileInputStream = ((HttpURLConnection) urlFileConnection)
					.getInputStream();
			fileOutputStream = new FileOutputStream(file);
			while ((currentByteValue = fileInputStream.read()) != -1)
			{
				// display a little thing on screen to highlight an activity:
				if (writtenByteCounter > 0)
				{
					if (writtenByteCounter % 102400 == 0)
					{
						System.out.print("#");
					}
					if (writtenByteCounter % 10240000 == 0)
					{
						System.out.print("\n");
					}
				}
				fileOutputStream.write(currentByteValue);
				writtenByteCounter++;
			}
			fileInputStream.close();
			fileOutputStream.close();
		}
		catch (Exception exception)
		{
			System.out.println(TRACE_HEADER + "error reading the file: " + exception);
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
				}
				catch (IOException closeExc)
				{
				}
				file.delete();
			}
			return false;
		}

		System.out.print("\n");
		System.out.println(TRACE_HEADER + "nb bytes written: " + writtenByteCounter);
		return true;
	}
}
