/*
 * Runs one remote command over SSH through JSch on its own thread and reports the outcome to a
 * Handler. Authentication uses either a private key, with the password field as optional
 * passphrase, or the password alone. The host key is pinned per host and port in a known-hosts
 * file, the session connects with a timeout, the command runs on an exec channel, and output is
 * polled until the channel closes. The exit status or exception message, together with the list
 * position, is sent as message 1.
 */
package com.lannebex.sshbutton;

import android.os.Handler;
import android.util.Log;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SSHCommand extends Thread
{


	private String m_command;
	private String m_username;
	private String m_hostname;
	private String m_password;
	private String m_privKeyPath;
	private int m_port;
	private boolean m_privKeyAuthYesNo;
	private String m_timeoutString;
	private int m_position;
	private String m_knownHostsPath;
	private Handler sshHandler;

	
	/**
	 * Only stores the arguments; the work happens in run once start() is called on this thread
	 * named "ssh".
	 */
	public SSHCommand(String command, String username, String password, String hostname, int port, boolean privKeyAuthYesNo, String privKeyPath, String timeoutString, int position, String knownHostsPath, Handler handler) {

		super("ssh");

		m_command = command;
		m_username = username;
		m_hostname = hostname;
		m_password = password;
		m_port = port;
		m_privKeyAuthYesNo = privKeyAuthYesNo;
		m_privKeyPath = privKeyPath;
		m_timeoutString = timeoutString;
		m_position = position;
		m_knownHostsPath = knownHostsPath;

		this.sshHandler = handler;
		

	}

	public void run()
	{

        // Timeout string is in miliseconds received from sharedPreferences
        int timeout = Integer.parseInt(this.m_timeoutString);

        // An empty errorMessage is what the handler reads as "connected and ran"; returnStatus
        // keeps its default 0 unless an exit status is read.
        MyResult resultCode = new MyResult();
	    resultCode.errorMessage = "";

	    // this message is the "position" of the item from the list so i can update the correct button in UI (widget)
	    resultCode.returnPosition = m_position;

        Log.i("auth", "privauthyesno = " + Boolean.toString(m_privKeyAuthYesNo));
        Log.i("auth", "password = [" + (m_password == null || m_password.isEmpty() ? "" : "***") +"]");

        try {


        JSch jsch = new JSch();

        if (m_privKeyAuthYesNo == true) {
            // Check if password is empty
            // the priv key may still be encrypted !!

            Log.i("auth","Found a enabled priv key!!");

            // An empty password means the key has no passphrase; otherwise the password is used as
            // the key's passphrase.
            if (m_password.equals("")) {
                Log.i("auth", "No password");
                jsch.addIdentity(m_privKeyPath);
            }
            else
            {
                Log.i("auth", "Password found");
                jsch.addIdentity(m_privKeyPath, m_password);
            }
        }

        // getSession (throws exception)
        Session session = jsch.getSession(m_username, m_hostname, m_port);

        // If auth without key, set password

        if (m_privKeyAuthYesNo == false) {
            session.setPassword(m_password.getBytes());
        }

        // The first key that a host and port show is stored in known hosts; a changed key is refused
        jsch.setKnownHosts(m_knownHostsPath);
        // For host myhost and port 2222 the alias is "[myhost]:2222", so keys are stored and
        // looked up per host and port pair.
        String hostKeyAlias = "[" + m_hostname + "]:" + m_port;
        session.setHostKeyAlias(hostKeyAlias);

        Properties prop = new Properties();
        // With no stored key for the alias, "no" lets JSch accept the server's key and add it to
        // the known-hosts file; once a key exists, "yes" makes connect throw JSchException if the
        // server presents a different one.
        prop.put("StrictHostKeyChecking", jsch.getHostKeyRepository().getHostKey(hostKeyAlias, null).length == 0 ? "no" : "yes");
        session.setConfig(prop);

        Log.i("command", "voor connect");


        // Timeout is in milliseconds, e.g. "3000" from the preferences gives a three-second
        // connect limit.
        session.connect(timeout);
        // Session is now done, now open channel / execute command

        Log.i("command", "na connect");
    
		try
		{
      
      HostKeyRepository hkr = jsch.getHostKeyRepository();

      // Only logs each stored host key and its fingerprint; nothing below depends on it.
      HostKey[] hks = hkr.getHostKey();
      if(hks != null)
      {
        Log.d("ssh", "Host keys in " + hkr.getKnownHostsRepositoryID());
        for(int i = 0; i < hks.length; i++)
        {
          HostKey hk = hks[i];
          Log.d("ssh", hk.getHost() + " " + hk.getType() + " " + hk.getFingerPrint(jsch));
        }
        Log.d("ssh", "");
      }
      
    
      ChannelExec channelssh = (ChannelExec)
      session.openChannel("exec");
      
      InputStream in=channelssh.getInputStream();
      
      channelssh.setCommand(m_command);
      channelssh.connect();
      
      Log.d("ssh", "nu komt ie");
      byte[] tmp=new byte[1024];
      // Each pass drains whatever output is available before checking closure, so output written
      // just before exit is still read; the one-second sleep means the result can arrive up to
      // about a second after the command ends.
      while(true){

        while(in.available()>0)
        {

          int i= in.read(tmp, 0, 1024);
          if(i<0)break;
          String Konsoleantwort = new String(tmp, 0, i);
          Log.d("LOG", Konsoleantwort);
          }

          if(channelssh.isClosed())
          {
            Log.d("ssh", "exit-status: " + channelssh.getExitStatus());
            resultCode.returnStatus = channelssh.getExitStatus();
            channelssh.disconnect();
            session.disconnect();
            break;
            }
          try
          {
            Thread.sleep(1000);
          }
          catch (Exception ee){}
        }
      }
		catch(IOException e)
		{
			// Errors after connecting keep returnStatus at 0, but the non-empty message sends the
			// handler down its error branch.
			resultCode.errorMessage = e.getMessage();
            session.disconnect();

		}
		catch(JSchException e)
		{
			resultCode.errorMessage = e.getMessage();
			session.disconnect();
		}
		}
		catch(JSchException jschX)
		{
			// Failures before or during connect land here, such as bad credentials, a changed host
			// key or a timeout.
			resultCode.errorMessage = jschX.getMessage();

		 }

        Log.d("ssh", "Result message : " + resultCode.errorMessage);
        Log.d("ssh", "Result Number  : " + resultCode.errorNumber);
        Log.d("ssh", "Result Status  : " + resultCode.returnStatus);


         // The Handler delivers this on its own looper's thread, not on this SSH thread.
         sshHandler.obtainMessage(1, resultCode).sendToTarget();

     }

}
