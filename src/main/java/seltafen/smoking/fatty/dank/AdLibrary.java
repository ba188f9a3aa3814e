/*
 * Fetches one ad from a TCP server on a background thread and shows it in a dialog on the UI
 * thread. The worker sends a three-line request. It then reads a link line and, unless the link
 * contains this app's package name, a length-prefixed text block and a length-prefixed image
 * block. Results are left in adText, adImage and adLink for the showAd runnable, and the socket is
 * closed on every path.
 */
package seltafen.smoking.fatty.dank;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Scanner;

public class AdLibrary 
{
	/**
	 * First of the three newline-terminated request lines that sendRequest writes.
	 */
	static final String CONNECT_TAG = "<<CONNECT_TAG>>";
	static final String DEFAULT_IP_ADDRESS = "adserver.example";
	static final int DEFAULT_PORT = 1080;
	Socket tcpSocket = null;
	InputStream tcpIn;
	OutputStream tcpOut;
	Context mainContext;
	Handler UIHandler;
	String adText;
	Bitmap adImage;
	String adLink;
	String packageName;
	String deviceId;
	final int MAX_BITMAP_WIDTH = 512;
	
	static final String MEDIUM_MATURITY_TAG = "<<MEDIUM_MATURITY>>";
	static final String HIGH_MATURITY_TAG = "<<HIGH_MATURITY>>";
	static final String LOW_MATURITY_TAG = "<<LOW_MATURITY>>";   

	String getPackageName()
	{
		return mainContext.getPackageName();
	}

	/**
	 * Builds a dialog with no title that touching outside won't dismiss; the text is rendered as
	 * HTML, the yes button dismisses it and opens link with ACTION_VIEW, and the no button only
	 * dismisses it.
	 */
	public void showAdDialog(String text, Bitmap image, String link)
	{
			final Dialog d = new Dialog(mainContext);
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
			d.setContentView(R.layout.dialog_exit_chat);
			d.setCanceledOnTouchOutside(false);
			TextView tv = d.findViewById(R.id.adText);
			ImageView iv = d.findViewById(R.id.adImage);
			Button yesButton = d.findViewById(R.id.dialogYesButton);
			Button noButton = d.findViewById(R.id.dialogNoButton);
			iv.setImageBitmap(image);
			tv.setText(Html.fromHtml(text));
			yesButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					d.dismiss();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(link));
					try
					{
						mainContext.startActivity(intent);
					}
					catch(ActivityNotFoundException e)
					{
						e.printStackTrace();
					}
				}
			});
			noButton.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					d.dismiss();
				}
			});
			d.show();	
	}
		
	
	/**
	 * Posted by the worker only after adText, adImage and adLink are set, so the dialog is built
	 * on the UI thread.
	 */
	final Runnable showAd = new Runnable()
	{
		public void run()
		{
			System.out.println("Showing ad dialog");
			showAdDialog(adText,adImage,adLink);
		}
	};
	
	/**
	 * Call from a thread with a Looper: the Handler created here binds to the calling thread,
	 * which is where showAd runs.
	 */
	void startAdSystem(Context c, final String maturityLevel)
	{
		mainContext = c;
		UIHandler = new Handler();
		deviceId = getDeviceId();
		packageName = getPackageName();
		
		Thread adThread = new Thread()
		{
			public void run()
			{
			
				System.out.println("Starter thread started");
		
				try
				{
					openConnection();
					sendRequest(maturityLevel);
					adLink = receiveLink();
					// A link naming this app's package ends the exchange: no text or image is read
					// and no dialog appears.
					if(adLink.contains(packageName))
					{
						
					}
					else
					{
					adText = receiveText();
					adImage = receiveImage();					
					UIHandler.post(showAd);
					}
					closeConnection();
				}
				catch(Exception E)
				{
					closeConnection();
					E.printStackTrace();
				}	    
			}
				};
				adThread.start();
	}
		
	/**
	 * Reads single bytes through a line feed and returns them without it: for "abc\n" pos ends at
	 * 4 and the result is "abc". End of stream throws EOFException, and a line longer than 65536
	 * bytes throws IOException.
	 */
	String readLine() throws Exception
	{
	    byte[] bytes = new byte[65536];
		int b = 0;
	    int pos = 0;
	    while(b != 10)
	    {
	    	b=tcpIn.read();
	    	if(b < 0)
	    	{
	    		throw new EOFException();
	    	}
	    	if(pos >= bytes.length)
	    	{
	    		throw new IOException("Line too long");
	    	}
	    	bytes[pos] = (byte) b;
	    	pos++;
	    }
	    
	    return new String(bytes, 0, pos-1);
		
	}
	
	String receiveLink() throws Exception
	{

		return readLine();
	}
	
	/**
	 * Reads a decimal length line of at most 1600 bytes, then exactly that many body bytes,
	 * decoded with the platform charset.
	 */
	String receiveText() throws Exception
	{
			byte[]ByteArray=new byte[4194304];
			int total = 0;
			int count = 0;
			byte[] bytes = new byte[1600];
			int b = 0;
		    int pos = 0;
		    String fromServer;
		    while(b != 10)
		    {
		    	b=tcpIn.read();
		    	if(b < 0)
		    	{
		    		throw new EOFException();
		    	}
		    	if(pos >= bytes.length)
		    	{
		    		throw new IOException("Line too long");
		    	}
		    	bytes[pos] = (byte) b;
		    	pos++;
		    }
			fromServer = new String(bytes).substring(0,pos);
			
			// Scanner skips the trailing newline, so "12\n" yields 12; a non-numeric header throws
			// and aborts the ad.
			Scanner sc = new Scanner(fromServer);
			int filesize=sc.nextInt();
			sc.close();

			// Caps the body at the 4194304-byte buffer.
			if(filesize < 0 || filesize > ByteArray.length)
			{
				throw new IOException("Invalid size: " + filesize);
			}
			System.out.println("About to receive text of size " + filesize);
			// Asks for at most 1024 bytes per read and adds what actually arrived; a size of 2500
			// takes requests of 1024, 1024 and 452 when each read fills.
			while(total < filesize) 
			{
				if(filesize-total>=1024)
				{			
					count=tcpIn.read(ByteArray,total,1024);
				}
				if(filesize-total<1024)
				{
					count=tcpIn.read(ByteArray,total,filesize-total);
				}
			if(count < 0)
			{
				throw new EOFException();
			}
			total=total+count;
			}
			System.out.println("Received file text ");
			return new String(ByteArray, 0, filesize);
	}
	
	/**
	 * Same framing as receiveText; BitmapFactory returns null for undecodable bytes, leaving the
	 * dialog without a picture.
	 */
	Bitmap receiveImage() throws Exception
	{	
			byte[]ByteArray=new byte[4194304];
			int total = 0;
			int count = 0;
			byte[] bytes = new byte[1600];
			int b = 0;
		    int pos = 0;
		    String fromServer;
		    while(b != 10)
		    {
		    	b=tcpIn.read();
		    	System.out.println("b=" + b);
		    	if(b < 0)
		    	{
		    		throw new EOFException();
		    	}
		    	if(pos >= bytes.length)
		    	{
		    		throw new IOException("Line too long");
		    	}
		    	bytes[pos] = (byte) b;
		    	pos++;
		    }
			fromServer = new String(bytes).substring(0,pos);
			
			System.out.println("About to decode of size: " + fromServer);
			Scanner sc = new Scanner(fromServer);
			int filesize=sc.nextInt();
			sc.close();

			if(filesize < 0 || filesize > ByteArray.length)
			{
				throw new IOException("Invalid size: " + filesize);
			}
			System.out.println("About to receive image of size " + filesize);
			while(total < filesize) 
			{
				if(filesize-total>=1024)
				{			
					count=tcpIn.read(ByteArray,total,1024);
				}
				if(filesize-total<1024)
				{
					count=tcpIn.read(ByteArray,total,filesize-total);
				}
			if(count < 0)
			{
				throw new EOFException();
			}
			total=total+count;
			}
			System.out.println("Received file image " + total);
		return BitmapFactory.decodeByteArray(ByteArray, 0, filesize);
	}
	
	String getDeviceId()
	{
		return Settings.Secure.getString(mainContext.getContentResolver(), 
                Settings.Secure.ANDROID_ID); 
	}
	
	/**
	 * Flushes so the three lines leave before the worker blocks reading the reply.
	 */
	void sendRequest(String maturityLevel) throws Exception
	{
		tcpOut.write((CONNECT_TAG + "\n").getBytes());
		tcpOut.write((maturityLevel + "\n").getBytes());
		tcpOut.write((deviceId + "\n").getBytes());
		tcpOut.flush();
		
	}
	
	void closeConnection()
	{
		try
		{
			tcpSocket.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Host and port come from the adserver.host and adserver.port system properties when set, else
	 * from the defaults.
	 */
	void openConnection() throws Exception
	{
		System.out.println("About to open connection");
		tcpSocket = new Socket(System.getProperty("adserver.host", DEFAULT_IP_ADDRESS), Integer.getInteger("adserver.port", DEFAULT_PORT));		
		tcpIn = tcpSocket.getInputStream();
		tcpOut = tcpSocket.getOutputStream();
	}
}
