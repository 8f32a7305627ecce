/*
 * Connects a TCP socket to a remote modem service and paces byte reads from it so they arrive at
 * roughly a chosen line speed. The constructors open the socket and call setSpeed, which turns a
 * bits-per-second figure into a bytes-per-pause count and a pause length that read applies. Run as
 * a program, main builds one instance in the static modem field and virtual shows a Swing text
 * window that prints every received byte. The terminal key listener sends each typed line back
 * over the same socket, handling speed commands locally first. An unreachable host only prints a
 * message, leaving the socket unconnected, which virtual checks before showing anything.
 */
package gardavex;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class Modem
{
   public Modem()
   {
      try
      {
         port= new Socket();

         // Reads that wait longer than 32 seconds throw, and read turns that into -1.
         port.setSoTimeout(32000);

         // The host comes from the modem.host system property, with a default; connecting gives up
         // after 8 seconds.
         port.connect(new InetSocketAddress(System.getProperty("modem.host","203.0.113.18"),19018),8000);

         out= port.getOutputStream();

         in= port.getInputStream();

         lastDraw= System.currentTimeMillis();

         // The generator is seeded with the start time, so the drift pattern differs per run.
         random= new Random(lastDraw);

         setSpeed(1000);
      }
      catch (Exception e)
      {
         System.out.println("\nIthaki Virtual Modem Not Available\n");
      }
   }
   public Modem(int speed)
   {
      try
      {
         port= new Socket();

         port.setSoTimeout(32000);

         port.connect(new InetSocketAddress(System.getProperty("modem.host","203.0.113.18"),19018),8000);

         out= port.getOutputStream();

         in= port.getInputStream();

         lastDraw= System.currentTimeMillis();

         random= new Random(lastDraw);

         // A speed of zero or less falls back to 1000.
         if (speed<=0) speed= 1000;

         setSpeed(speed);
      }
      catch (Exception e)
      {
         System.out.println("\nIthaki Virtual Modem Not Available\n");
      }
   }
   /**
    * Only a name equal to the dial target, ignoring case, sends the dial command ending in a
    * carriage return; any other name or a failed write returns false.
    */
   public boolean open(String path)
   {
      try
      {
         if (path.toUpperCase().equals("ITHAKI"))
         {
            out.write("ATD2310ITHAKI\r".getBytes());

            return true;
         }
         else return false;
      }
      catch (Exception e) {return false;}
   }
   public void setSpeed(int speed)
   {
      // RATE keeps the requested figure as given, so the terminal echoes it even when no threshold
      // below matches.
      RATE= speed;

      // The checks run in ascending order and the last one that matches wins, so 3000 gives SPEED
      // 2 and DELAY 8. A speed of zero or less leaves SPEED and DELAY as they were.
      if (speed>0) {SPEED= 1; DELAY= 52;}
      if (speed>500) {SPEED= 1; DELAY= 16;}
      if (speed>1500) {SPEED= 1; DELAY= 8;}
      if (speed>2500) {SPEED= 2; DELAY= 8;}
      if (speed>3500) {SPEED= 1; DELAY= 4;}
      if (speed>4500) {SPEED= 1; DELAY= 3;}
      if (speed>5500) {SPEED= 2; DELAY= 4;}
      if (speed>6500) {SPEED= 5; DELAY= 7;}
      if (speed>7500) {SPEED= 4; DELAY= 5;}
      if (speed>12000) {SPEED= 48; DELAY= 24;}
      if (speed>20000) {SPEED= 77; DELAY= 25;}
      if (speed>28000) {SPEED= 73; DELAY= 18;}
      if (speed>36000) {SPEED= 71; DELAY= 14;}
      if (speed>44000) {SPEED= 73; DELAY= 12;}
      if (speed>52000) {SPEED= 71; DELAY= 10;}
      if (speed>60000) {SPEED= 80; DELAY= 10;}
      if (speed>68000) {SPEED= 45; DELAY=  5;}
      if (speed>76000) {SPEED= 50; DELAY=  5;}
   }
   public InputStream getInputStream()
   {
      try{return in;}
      catch (Exception e) {return null;}
   }
   public OutputStream getOutputStream()
   {
      try{return out;}
      catch (Exception e) {return null;}
   }
   // Simulates the line speed by pausing every few bytes, with a randomly changing drift
   public int read()
   {
      try
      {
         now= System.currentTimeMillis();

         // A new drift is drawn only after 1000 ms plus the last random CHANGE (0 to 5799 ms) have
         // passed.
         if (now-lastDraw>1000+CHANGE)
         {
            DRIFT= (int) (random.nextInt(5)*DELAY/8f);

            CHANGE= random.nextInt(5800);

            lastDraw= now;
         }
         if (++count>SPEED)
         {
            Thread.sleep(DELAY+DRIFT);

            count= 0;
         }
         return in.read();
      }
      catch (Exception e) {return -1;}
   }
   public boolean write(int data)
   {
      try
      {
         out.write(data);
         return true;
      }
      catch (Exception e) {return false;}
   }
   public boolean write(byte[] data)
   {
      try
      {
         out.write(data);
         return true;
      }
      catch (Exception e) {return false;}
   }
   /**
    * Changes the socket read timeout used by read; failure leaves the old value and returns false.
    */
   public boolean setTimeout(int timeout)
   {
      try
      {
         port.setSoTimeout(timeout);
         return true;
      }
      catch (Exception e) {return false;}
   }
   /**
    * Closes input, output and socket in that order; the first failure skips the rest and returns
    * false.
    */
   public boolean close()
   {
      try
      {
         in.close();
         out.close();
         port.close();
         return true;
      }
      catch (Exception e) {return false;}
   }
   public static void main(String[] args)
   {
      // The static field holds the one instance that virtual and the key listener both read from
      // and write to.
      modem= new Modem(1000);

      modem.virtual();
   }
   private void virtual()
   {
      // The constructors swallow connection errors, so this is the only guard against a host that
      // could not be reached.
      if (!port.isConnected()) return;

      JFrame basis= new JFrame("Ithaki Smart Broadband Modem Terminal Emulator"+
                               " - Experimental Virtual Lab");
      basis.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

      Dimension screen= Toolkit.getDefaultToolkit().getScreenSize();

      int width= (int)screen.getWidth();
      int height= (int)screen.getHeight();

      text= new JTextArea("");

      Font font= new Font("Courier New",Font.PLAIN,16);

      text.setFont(font);
      text.setForeground(Color.BLACK);

      key= new terminal();

      text.addKeyListener(key);

      text.setEditable(true);

      JScrollPane buffer= new JScrollPane(text);

      buffer.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

      buffer.setPreferredSize(new Dimension(740,400));

      basis.getContentPane().add(buffer,BorderLayout.CENTER);

      basis.pack();
      basis.setLocation((width/2)-370,(height/4));
      basis.setVisible(true);

      System.out.println("\nExperimental Virtual Lab\n\n"+"Department of Electrical Engineering\n"+
                         "School of Engineering\n"+"Northfield Polytechnic Institute\n");
      System.out.println("Close terminal emulator window\n\nor\n\nPress ctrl+C to exit application\n");

      int input;

      try
      {
         // Blocks on the paced read until the stream ends or a read fails or times out.
         while ((input= modem.read())!=-1)
         {
            // Only printable ASCII (32 to 126), line feed and carriage return are shown; other
            // bytes are dropped but still count toward pacing.
            if ((31<input && input<127) || input==10 || input==13)
               text.append(String.format("%s",(char)input));

            // The caret is set on the event thread, where Enter resets the text, so the length
            // it reads still holds.
            SwingUtilities.invokeLater(() -> text.setCaretPosition(text.getDocument().getLength()));
         }
      }
      catch (Exception e){}
      // After the loop the window shows the error, the streams and socket are closed and the frame
      // is disposed.
      try
      {
         text.append("\r\n\nMODEM NOT AVAILABLE (ERROR1)\n\n");

         SwingUtilities.invokeLater(() -> text.setCaretPosition(text.getDocument().getLength()));

         out.close();
         in.close();
         port.close();
         port= null;

         basis.dispose();
      }
      catch (IOException e){}
   }
   /**
    * Sends the line just typed each time Enter is pressed, after handling the speed commands
    * locally.
    */
   public class terminal implements KeyListener
   {
      int index;
      String temp;

      public void keyTyped(KeyEvent event)
      {
         if (event.getKeyChar()=='\n')
         {
            // Everything after the caret is discarded from the window, so the text ends at the
            // line being entered.
            temp= text.getText().substring(0,text.getCaretPosition());

            text.setText(temp);

            // The character just before the caret is cut off, then only the text after the last
            // newline is kept as the command.
            temp= temp.substring(0,temp.length()-1);

            if (temp.lastIndexOf("\n")>-1)
               temp= temp.substring(temp.lastIndexOf("\n")+1);

            temp= temp.toUpperCase();

            if (temp.equals("ATD2310ITHAKI"))
               text.append("SPEED ".concat(String.valueOf(RATE)).concat(" bps\n"));
            if (temp.equals("ATS"))
            {
               text.append("SPEED ".concat(String.valueOf(RATE)).concat(" bps\n"));

               temp= "AT";
            }
            // For ATS=2000, setSpeed(2000) gives SPEED 1 and DELAY 8, the window shows SPEED 2000
            // bps and the remote side receives a plain AT; a non-numeric value leaves the line
            // unchanged and sends it as typed.
            if (temp.indexOf("ATS=")==0)
            {
               try
               {
                  setSpeed(Integer.valueOf(temp.substring(4)));

                  text.append("SPEED ".concat(String.valueOf(RATE)).concat(" bps\n"));

                  temp= "AT";
               }
               catch (NumberFormatException e) {}
            }
            try
            {
               if (port.isConnected())

                  modem.write(temp.concat("\r").getBytes());
               else
               {
                  text.append("\r\nMODEM NOT AVAILABLE (ERROR2)\n\n");

                  // Blocks the event thread for 1.8 seconds, freezing the window for that time.
                  Thread.sleep(1800);
               }
            }
            catch (Exception e) {text.append("\r\nMODEM NOT AVAILABLE (ERROR3)\n\n");}

            text.setCaretPosition(text.getText().length());
         }
      }
      public void keyPressed(KeyEvent event) {}
      public void keyReleased(KeyEvent event) {}
   }
   /**
    * RATE is the last requested speed; SPEED is the bytes read between pauses and DELAY the pause
    * in ms, both set by setSpeed.
    */
   int RATE= -1;
   int SPEED= -1;
   int DELAY= -1;
   /**
    * DRIFT is extra pause in ms added to DELAY, and CHANGE the random extra ms before it is
    * redrawn.
    */
   int DRIFT=  0;
   int CHANGE=  0;
   /**
    * count is the bytes read since the last pause, and lastDraw the time in ms of the last drift
    * draw.
    */
   int count= 0;
   long lastDraw= -1;
   long now= -1;
   long time= 0;
   JTextArea text;
   KeyListener key;
   Socket port;
   Random random;
   InputStream in;
   OutputStream out;
   static Modem modem;
}
