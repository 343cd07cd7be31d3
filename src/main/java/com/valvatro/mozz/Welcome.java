/*
 * Runs the password gate. On start it reads the stored password through DBAdapter and shows either
 * the set button alone or the enter, remove and forgot-password buttons. Clicks are routed by
 * button label to the save, check, remove and email-recovery steps, and each step reopens the
 * database for its own read or write. After the save or remove steps, init is called again to
 * switch which buttons are shown. A correct password starts SelectorActivity. When that activity
 * returns, and when back is pressed, the task goes to the background instead of closing. An
 * analytics session is opened in onCreate and closed in onDestroy.
 */
package com.valvatro.mozz;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.util.LinkedList;
import java.util.List;

public class Welcome extends Activity implements View.OnClickListener
{
	private static final String DTUBE_URL = "http://downloads.example/DTube.apk"; 
	
	GoogleAnalyticsTracker tracker; // Used to send data to GA.

	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        tracker = GoogleAnalyticsTracker.getInstance();
        tracker.startNewSession("UA-XXXXXXXX-X", 30, this);
        setContentView(R.layout.welcome);
        init();
    }
	
	
	private void init()
	{
		DBAdapter db = new DBAdapter(this);
		db.open();
		String existingPassword = db.getPassword();
		db.close();
		
		// A null or empty stored password both count as "none set", so only the set button is
		// shown and usable.
		if(existingPassword == null || existingPassword.equals(""))
		{
			Button setButton = (Button)findViewById(R.id.Set);
			setButton.setVisibility(View.VISIBLE);
			setButton.setOnClickListener(this);
			
			Button enterButton = (Button)findViewById(R.id.Enter);
			enterButton.setVisibility(View.INVISIBLE);
			enterButton.setOnClickListener(this);
			
			Button removeButton = (Button)findViewById(R.id.Remove);
			removeButton.setVisibility(View.INVISIBLE);
			removeButton.setOnClickListener(this);
			
			Button passwordButton = (Button)findViewById(R.id.ForgotPassword);
			passwordButton.setVisibility(View.INVISIBLE);
			passwordButton.setOnClickListener(this);
		}
		else
		{
			Button setButton = (Button)findViewById(R.id.Set);
			setButton.setVisibility(View.INVISIBLE);
			
			Button enterButton = (Button)findViewById(R.id.Enter);
			enterButton.setVisibility(View.VISIBLE);
			enterButton.setOnClickListener(this);
			
			Button removeButton = (Button)findViewById(R.id.Remove);
			removeButton.setVisibility(View.VISIBLE);
			removeButton.setOnClickListener(this);
			
			Button passwordButton = (Button)findViewById(R.id.ForgotPassword);
			passwordButton.setVisibility(View.VISIBLE);
			passwordButton.setOnClickListener(this);
		}
		
		//Ensures passwordText is blank.
		((TextView)findViewById(R.id.passwordText)).setText("");
	}

	@Override
	public void onClick(View view) 
	{
		if(view instanceof Button)
		{
			Button clickedButton = (Button)view;
			// Dispatch relies on the exact label text, so changing a button's label in the layout
			// stops its action.
			if(clickedButton.getText().equals("SET PASSWORD"))
			{
				savePassword();
			}
			else if(clickedButton.getText().equals("ENTER"))
			{
				startNextActivity();
			}
			else if(clickedButton.getText().equals("REMOVE"))
			{
				removePassword();
			}
			else if(clickedButton.getText().equals("FORGOT PASSWORD"))
			{
				forgotPassword();
			}
		}
	}

	/**
	 * Sends password to email address selected
	 */
	private void forgotPassword() 
	{
		System.out.println("Entering forgot password");
		final List<String> possibleEmails = new LinkedList<String>();
		
		// Only accounts of type "com.google" are offered. With none, the user just gets a toast.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
		
		for (Account account : accounts)
		{
			System.out.println(account.name);
			possibleEmails.add(account.name);
		}
		
		if(possibleEmails.size() == 0)
		{
			Toast.makeText(this, "No google account found. Please setup phone using google account first.", Toast.LENGTH_LONG).show();
		}
		else
		{
			CharSequence[] items = new CharSequence[possibleEmails.size()];
			for(int i=0;i<possibleEmails.size();i++)
			{
				items[i] = possibleEmails.get(i);
			}
				
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Choose email");
			builder.setItems(items, new DialogInterface.OnClickListener() 
			{
			    @Override
			    public void onClick(DialogInterface dialog, int item) 
			    {
			    	// The item index matches possibleEmails because items was filled from that
			    	// list in the same order.
			    	sendPassword(possibleEmails.get(item));
			    }
			});
			builder.show();
		}
	}
	
	/**
	 * Sends the stored password to the specified email address.
	 * @param emailTo
	 */
	private void sendPassword(String emailTo) 
	{
		try
		{
			DBAdapter db = new DBAdapter(Welcome.this);
			db.open();
			String existingPassword = db.getPassword();
			db.close();
			
			PasswordSender passwordSender = new PasswordSender(Welcome.this, emailTo, existingPassword);
			// The sender runs on a new thread, so the click handler returns at once. The catch
			// here only covers errors raised before the thread starts.
			new Thread(passwordSender).start();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Toast.makeText(this, "ERR: "+e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Used to start the SelectorActivity.
	 */
	private void startNextActivity()
	{
		tracker.trackPageView("/Login");
		
		EditText passwordText = (EditText)findViewById(R.id.passwordText);
		
		if(passwordText.getText().toString().equals(""))
		{
			Toast.makeText(this, "Please enter password.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			DBAdapter db = new DBAdapter(this);
			db.open();
			String existingPassword = db.getPassword();
			db.close();
			
			// Compares the typed text with the stored password exactly, so case and spaces count.
			if(!existingPassword.equals(passwordText.getText().toString()))
			{
				Toast.makeText(this, "Incorrect password. Access Denied!", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// Clears the password text for security reasons.
				passwordText.setText("");
				
				tracker.trackPageView("/LoginSuccess");
				// Access Granted
				Intent intent = new Intent("com.valvatro.mozz.SelectorActivity");
		        // The result comes back through onActivityResult, which sends the task to the
		        // background.
		        startActivityForResult(intent, 123);
			}
		}
	}
	
	/**
	 * Removes password.
	 */
	private void removePassword()
	{
		EditText passwordText = (EditText)findViewById(R.id.passwordText);
		
		if(passwordText.getText().toString().equals(""))
		{
			Toast.makeText(this, "Please enter password.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			DBAdapter db = new DBAdapter(this);
			db.open();
			String existingPassword = db.getPassword();
			db.close();
			
			if(!existingPassword.equals(passwordText.getText().toString()))
			{
				Toast.makeText(this, "Password incorrect and cannot be removed.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// The same adapter is opened again, because it was closed right after the read.
				db.open();
				db.deletePassword();
				db.close();
				
				Toast.makeText(this, "Password removed successfully.", Toast.LENGTH_LONG).show();
				init();
			}
		}
	}
	
	/**
	 * Saves the password to the database.
	 */
	private void savePassword()
	{
		EditText passwordText = (EditText)findViewById(R.id.passwordText);
		
		if(passwordText.getText().toString().equals(""))
		{
			Toast.makeText(this, "Please enter password.", Toast.LENGTH_SHORT).show();
		}
		else
		{
			String password;
			DBAdapter db = new DBAdapter(this);
			
			db.open();
			String existingPassword = db.getPassword();
			db.close();
			
			// Only a null value blocks saving; init treats an empty string as "none set".
			if(existingPassword != null)
			{
				Toast.makeText(this, "Password already set.", Toast.LENGTH_SHORT).show();
			}
			else
			{
				password = passwordText.getText().toString();
				db.open();
				db.insertPassword(password);
				db.close();
				
				Toast.makeText(this, "Password saved.", Toast.LENGTH_LONG).show();
				// Calls init again so the layout switches to the enter, remove and forgot-password
				// buttons.
				init();
			}
		}
	}
	
	/**
	 * Captures the back button pressed event and makes it behave as the home button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = true;

		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Moving the task back keeps this activity alive instead of finishing it, and the key
			// is reported as handled.
			moveTaskToBack(true);
		}
		else
		{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Runs whatever the result, so leaving SelectorActivity sends the whole task to the
		// background.
		moveTaskToBack(true);
    }
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    // Closes the session opened in onCreate.
	    tracker.stopSession();
	}
}
