/*
 * Base for codecs whose subclasses supply byte and string encode/decode. The file methods reuse
 * those to rewrite files in place. A directory is walked recursively through the public file
 * methods. A regular file is read fully into memory, transformed with encodeToBytes or decode,
 * written to a sibling "<name>.tmp", and then swapped in for the original.
 */
package com.solvavo.middleware.connectors.sap;

import com.solvavo.middleware.common.Closer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public abstract class Encoder {
	
	public abstract byte[] decode(byte[] data);
	public abstract byte[] decode(String s);
	public abstract String decodeToString(byte[] data);
	public abstract String decodeToString(String s);
	public abstract String encode(byte[] data);
	public abstract String encode(String s);

	public boolean decodeFile(String fileName)
	{
		return transformFile(new File(fileName), false);
	}

	public boolean decodeFile(File file)
	{
		return transformFile(file, false);
	}

	public boolean encodeFile(String fileName)
	{
		return transformFile(new File(fileName), true);
	}

	public boolean encodeFile(File file)
	{
		return transformFile(file, true);
	}
	
	public abstract byte[] encodeToBytes(byte[] data);
	public abstract byte[] encodeToBytes(String s);
	
	private boolean transformFile(File file, boolean encode)
	{
		// A missing or non-writable path returns false before anything is read, and this applies
		// to directories as well.
		if( !file.exists() || !file.canWrite() )
			return false;
		if( file.isDirectory() )
		{
			String[] fileNames = file.list();
			// Every entry is processed even after one fails. For example, with entries a and b
			// where b fails, a is still rewritten and the result is false. A null listing yields
			// true.
			boolean result = true;
			if( fileNames != null )
			{
				String filePath = file.getPath() + File.separator;
				for( int i = 0; i < fileNames.length; i++ )
					if( encode )
					{
						if( !encodeFile(filePath + fileNames[i]) )
							result = false;
					} else
					if( !decodeFile(filePath + fileNames[i]) )
						result = false;

			}
			return result;
		}
		
		byte bytesIn[];
		try( InputStream fis = new FileInputStream(file) )
		{
			bytesIn = IOUtils.toByteArray(fis);
		}
		catch( FileNotFoundException fnfe )
		{
			return false;
		}
		catch( IOException ioe )
		{
			return false;
		}
		
		byte bytesOut[];
		if( encode )
			bytesOut = encodeToBytes(bytesIn);
		else
			bytesOut = decode(bytesIn);
		// A null from the codec is treated as failure, and the original file is left as it was.
		if( bytesOut == null )
			return false;
		// For example, "data.bin" is written first to "data.bin.tmp", and any existing file of
		// that name is deleted.
		String tempFileName = file.getPath() + ".tmp";
		File tempFile = new File(tempFileName);
		if( tempFile.exists() )
			tempFile.delete();
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(tempFile);
			fos.write(bytesOut, 0, bytesOut.length);
			fos.flush();
			fos.close();
			Closer.closeOutStream(fos);
		}
		catch( IOException ioe )
		{
			// On a write error the partial temp file is removed and the original file is left
			// unchanged.
			Closer.closeOutStream(fos);
			tempFile.delete();
			return false;
		}
		// Replace the original file with the transformed temporary file
		file.delete();
		tempFile.renameTo(file);
		return true;
	}
}
