package gardavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

// Each test plays the modem server itself, on 127.0.0.1:19018 (modem.host is set in pom.xml).
class ModemTest
{
   @Test
   void terminalShowsPrintableTextThenClosesAtEndOfStream() throws Exception
   {
      try (ServerSocket server= listen())
      {
         new Thread(() ->
         {
            try (Socket peer= server.accept()) {peer.getOutputStream().write("OK\r\nHI\u0007!".getBytes());}
            catch (Exception e) {}
         }).start();

         Modem.main(new String[0]);
      }
      String shown= Modem.modem.text.getText();

      assertTrue(shown.startsWith("OK\r\nHI!"),shown);
      assertTrue(shown.trim().endsWith("MODEM NOT AVAILABLE (ERROR1)"),shown);
   }
   @Test
   void typedLinesAreSentOrAnsweredLocally() throws Exception
   {
      Modem.modem= null;

      Thread program= new Thread(() -> Modem.main(new String[0]));

      try (ServerSocket server= listen())
      {
         program.start();
         Socket peer= server.accept();

         while (Modem.modem==null || Modem.modem.key==null) Thread.sleep(10);

         assertEquals("HELLO\r",type(peer,"hello"));
         assertEquals("AT\r",type(peer,"ats=3000"));
         assertTrue(Modem.modem.text.getText().endsWith("SPEED 3000 bps\n"));
         assertEquals("ATS=X\r",type(peer,"ATS=x"));
         peer.close();
      }
      program.join();
   }
   @Test
   void openDialsOnlyIthakiAndNeedsAConnection() throws Exception
   {
      try (ServerSocket server= listen())
      {
         Modem modem= new Modem();
         Socket peer= server.accept();

         assertFalse(modem.open("athens"));
         assertTrue(modem.open("Ithaki"));
         assertEquals("ATD2310ITHAKI\r",upToCR(peer.getInputStream()));
         modem.close();
      }
      PrintStream console= System.out;
      ByteArrayOutputStream printed= new ByteArrayOutputStream();

      System.setOut(new PrintStream(printed));
      try
      {
         assertFalse(new Modem().open("ithaki"));
      }
      finally {System.setOut(console);}

      assertTrue(printed.toString().contains("Virtual Modem Not Available"));
   }
   @Test
   void readReturnsEachByteThenEndOfStream() throws Exception
   {
      Modem modem= sending(1000,"ABC");

      assertEquals('A',modem.read());
      assertEquals('B',modem.read());
      assertEquals('C',modem.read());
      assertEquals(-1,modem.read());

      modem.setSpeed(3000);
      assertEquals(2,modem.SPEED);
      assertEquals(8,modem.DELAY);

      modem.setSpeed(0);
      assertEquals(2,modem.SPEED);
      assertEquals(8,modem.DELAY);
   }
   @Test
   void speedZeroFallsBackSoReadStillWorks() throws Exception
   {
      Modem modem= sending(0,"AB");

      assertEquals('A',modem.read());
      assertEquals('B',modem.read());
   }
   @Test
   void writeTimeoutAndClose() throws Exception
   {
      try (ServerSocket server= listen())
      {
         Modem modem= new Modem();

         try (Socket peer= server.accept())
         {
            assertTrue(modem.write('A'));
            assertTrue(modem.write("T\r".getBytes()));
            assertEquals("AT\r",upToCR(peer.getInputStream()));

            assertTrue(modem.setTimeout(200));
            long start= System.currentTimeMillis();
            assertEquals(-1,modem.read());
            assertTrue(System.currentTimeMillis()-start<5000);

            assertTrue(modem.close());
            assertEquals(-1,peer.getInputStream().read());
         }
      }
   }
   static ServerSocket listen() throws Exception
   {
      ServerSocket server= new ServerSocket();

      server.setReuseAddress(true);
      server.bind(new InetSocketAddress("127.0.0.1",19018));
      return server;
   }
   static Modem sending(int speed, String data) throws Exception
   {
      try (ServerSocket server= listen())
      {
         Modem modem= new Modem(speed);

         try (Socket peer= server.accept()) {peer.getOutputStream().write(data.getBytes());}
         return modem;
      }
   }
   // Types the line and Enter into the terminal window, as the text area holds them then.
   static String type(Socket peer, String line) throws Exception
   {
      SwingUtilities.invokeAndWait(() ->
      {
         Modem.modem.text.setText(line+"\n");
         Modem.modem.key.keyTyped(new KeyEvent(Modem.modem.text,KeyEvent.KEY_TYPED,0,0,
                                               KeyEvent.VK_UNDEFINED,'\n'));
      });
      return upToCR(peer.getInputStream());
   }
   static String upToCR(InputStream in) throws Exception
   {
      StringBuilder line= new StringBuilder();
      int input;

      do line.append((char)(input= in.read()));
      while (input!='\r' && input!=-1);

      return line.toString();
   }
}
