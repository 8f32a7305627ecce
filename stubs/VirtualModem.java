// Stand-in for the virtual modem server, which can't be had here: not the real service.
// It listens on 127.0.0.1:19018, serves one connection after another and answers each line
// up to CR: ATD... with CONNECT, any other AT... with OK, anything else with the line itself.
// Start it with: java stubs/VirtualModem.java

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class VirtualModem
{
   public static void main(String[] args) throws Exception
   {
      ServerSocket server= new ServerSocket(19018,1,InetAddress.getByName("127.0.0.1"));

      while (true)
      {
         try (Socket client= server.accept())
         {
            InputStream in= client.getInputStream();
            OutputStream out= client.getOutputStream();
            StringBuilder line= new StringBuilder();
            int input;

            while ((input= in.read())!=-1)
            {
               if (input!='\r') {line.append((char)input); continue;}

               String answer= line.toString();

               if (answer.startsWith("ATD")) answer= "CONNECT";
               else if (answer.startsWith("AT")) answer= "OK";

               out.write((answer+"\r\n").getBytes());
               line.setLength(0);
            }
         }
         catch (Exception e) {}
      }
   }
}
