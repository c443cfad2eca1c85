/*
 * Tests Receiver by writing raw hero records through a loopback socket pair and polling the list
 * it fills. A record is an int id, doubles x and y, two ints and five booleans, 33 bytes in all,
 * and isLeft is the fourth boolean.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import org.junit.Test;

public class ReceiverTest {
    
    static void write(DataOutputStream out, int id, double x, boolean isLeft) throws Exception {
        out.writeInt(id);
        out.writeDouble(x);
        out.writeDouble(20);
        out.writeInt(1);
        out.writeInt(2);
        out.writeBoolean(false);
        out.writeBoolean(true);
        out.writeBoolean(true);
        out.writeBoolean(isLeft);
        out.writeBoolean(false);
    }
    
    @Test
    public void addsNewHeroesAndUpdatesKnownOnes() throws Exception {
        // Port 0 picks a free port, and a backlog of 1 holds the client until accept.
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(InetAddress.getLoopbackAddress(), ss.getLocalPort());
        ArrayList<HeroStats> list = new ArrayList<HeroStats>();
        new Receiver(ss.accept(), list).receive();
        
        DataOutputStream out = new DataOutputStream(client.getOutputStream());
        // The first id -1 record becomes hero 0 at x 10 and the second becomes hero 1 at x 30. The
        // id 0 record then moves hero 0 to x 50 rather than adding a hero.
        write(out, -1, 10, false);
        write(out, -1, 30, false);
        write(out, 0, 50, true);
        out.flush();
        // The test polls up to 100 times at 50 ms, and x 50 shows the third record has been
        // applied.
        for(int i = 0; i < 100 && (list.size() < 2 || list.get(0).x != 50); i++){
            Thread.sleep(50);
        }
        assertEquals(2, list.size());
        assertEquals(0, list.get(0).id);
        assertEquals(50, list.get(0).x, 0);
        assertTrue(list.get(0).isLeft);
        // The record's ints 1 and 2 do not set health, which stays 0.
        assertEquals(0, list.get(0).health);
        assertEquals(1, list.get(1).id);
        assertEquals(30, list.get(1).x, 0);
        
        client.close();//the heroes stay once the client is gone
        Thread.sleep(200);
        assertEquals(2, list.size());
        ss.close();
    }
}
