/*
 * Keeps numbered byte records as private app files. The store name plus .datrms holds the record
 * count as one int, and each record has its own file carrying its number, counted from 1. Opening
 * reads the count and can create the count file when reading fails. addRecord appends records,
 * while replaceFirstRecord and readFirstRecord only touch record 1.
 */
package com.jalrorel.game.absolute_tris_;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class RecordStore
{
	/**
	 * Static and set from AppCtrl.context by the constructor; delete also relies on it.
	 */
	private static Context context = null;
	private String recordName;
	private int recordCount = 0;



	private RecordStore( String name, boolean createIfNecessary ) throws IOException
	{
		this.recordName = name;
		context = AppCtrl.context;

		try
		{
			FileInputStream fis = context.openFileInput( name+".datrms" );
			DataInputStream dis = new DataInputStream(fis);

			try
			{
				recordCount = dis.readInt();
			}
			finally
			{
				dis.close();
			}
		}
		catch ( Exception ex )
		{
			// Any read failure, not just a missing file, leaves the count at 0; with
			// createIfNecessary a fresh count file is written, and an error there reaches open,
			// which then returns null.
			if ( createIfNecessary )
				saveCount();
		}
	}

	
	/**
	 * Returns null instead of throwing when the store cannot be built.
	 */
	public static RecordStore open( String name, boolean createIfNecessary )
	{
		RecordStore rs = null;
		
		try
		{
			rs = new RecordStore( name, createIfNecessary );
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		
		return rs;
	}
	
	
	public static void delete( String name )
	{
		// If the count file can't be read, the count stays 0 and only the count file itself is
		// deleted.
		int recordCount = 0;
		
		try
		{
			FileInputStream fis = context.openFileInput( name+".datrms" );
			DataInputStream dis = new DataInputStream(fis);

			try
			{
				recordCount = dis.readInt();
			}
			finally
			{
				dis.close();
			}
		}
		catch ( Exception ex )
		{
		}

		// Records are numbered from 1
		for ( int i=1; i<=recordCount; i++ )
		{
			try
			{
				context.deleteFile( name+"_"+i+".datrms" );
			}
			catch ( Exception ex )
			{
				ex.printStackTrace();
			}
		}
		
		context.deleteFile( name+".datrms" );
	}
	
	
	private void saveCount() throws IOException
	{
		//Save changes...
		FileOutputStream fos = context.openFileOutput(
				recordName+".datrms",
				Context.MODE_PRIVATE);
		DataOutputStream dos = new DataOutputStream(fos);

		try
		{
			dos.writeInt(recordCount);

			dos.flush();
		}
		finally
		{
			dos.close();
		}
	}
	
	
	public final int getRecordCount()
	{
		return ( recordCount );
	}
	
	
	/**
	 * Throws RecordStoreException when the record or the count can't be written.
	 */
	public final int addRecord( byte[] data, int offset, int length ) throws RecordStoreException
	{
		// Copies length bytes from offset; offset 2 and length 3 take bytes 2 to 4.
		byte [] b = new byte [length];
		System.arraycopy(data, offset, b, 0, length);
		
		// The count goes up before the write, and back down if the write fails.
		recordCount ++ ;
		
		try
		{
			// With 2 records, the data goes to name_3.datrms and 3 is returned.
			FileOutputStream fos = context.openFileOutput(
					recordName+"_"+recordCount+".datrms",
					Context.MODE_PRIVATE);
			DataOutputStream dos = new DataOutputStream(fos);

			try
			{
				dos.write( b );

				dos.flush();
			}
			finally
			{
				dos.close();
			}
			
			// The count file is rewritten only after the record file has been written and closed.
			saveCount();
		}
		catch ( FileNotFoundException ex )
		{
			ex.printStackTrace();
			recordCount -- ;
			throw new RecordStoreException();
		}
		catch ( IOException ex )
		{
			ex.printStackTrace();
			recordCount -- ;
			throw new RecordStoreException();
		}
		
		return ( recordCount );
	}
	
	
	/**
	 * Always overwrites record 1, whatever id is. It does nothing while the store is empty, and
	 * throws RecordStoreException when the write fails.
	 */
	public final void replaceFirstRecord( int id, byte[] data, int offset, int length ) throws RecordStoreException
	{
		if ( recordCount>0 )
		{
			byte [] b = new byte [length];
			System.arraycopy(data, offset, b, 0, length);

			try
			{
				FileOutputStream fos = context.openFileOutput(
						recordName+"_"+1+".datrms",
						Context.MODE_PRIVATE );
				DataOutputStream dos = new DataOutputStream(fos);
	
				try
				{
					dos.write( b );
	
					dos.flush();
				}
				finally
				{
					dos.close();
				}
			}
			catch ( FileNotFoundException ex )
			{
				ex.printStackTrace();
				throw new RecordStoreException();
			}
			catch ( IOException ex )
			{
				ex.printStackTrace();
				throw new RecordStoreException();
			}
		}
	}
	

	public final byte[] readFirstRecord( int id ) throws IOException
	{
		byte[] bytes = null;
		
		// Always reads record 1; when that file is missing, the FileNotFoundException from
		// openFileInput reaches the caller.
		FileInputStream fis = context.openFileInput(recordName+"_"+1+".datrms");
		DataInputStream dis = new DataInputStream(fis);

		// The buffer is sized from available() and then filled with readFully.
		bytes = new byte[ fis.available() ];

		dis.readFully( bytes );

		dis.close();
		
		return ( bytes );
	}

}
