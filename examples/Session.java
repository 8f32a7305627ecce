// The library calls in one session: connect, dial, read the reply, write a line, read its answer.
// Run it with: java -Dmodem.host=127.0.0.1 -cp target/classes examples/Session.java

import gardavex.Modem;

public class Session
{
   public static void main(String[] args)
   {
      Modem modem= new Modem(8000);

      modem.open("ithaki");

      System.out.println(line(modem));

      modem.write("hello ithaki\r".getBytes());

      System.out.println(line(modem));

      modem.close();
   }
   static String line(Modem modem)
   {
      StringBuilder reply= new StringBuilder();
      int input;

      // Stops at LF or at end of stream (-1) and drops CR, so "OK\r\n" yields "OK"; a cut-off line
      // is returned as read.
      while ((input= modem.read())!=-1 && input!='\n')
         if (input!='\r') reply.append((char)input);

      return reply.toString();
   }
}
