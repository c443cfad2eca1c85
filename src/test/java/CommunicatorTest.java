/*
 * Starts one server in a daemon thread and tests it from loopback clients on port 4445. Each UDP
 * frame is one datagram holding a serialized hero followed by an ArrayList of shots. Each
 * broadcast is read back as a hero list followed by a shot list. await keeps reading broadcasts
 * until a Check passes or about five seconds pass. Tests run in name order against shared server
 * state, so every test uses its own hero ids, from 1 to 6.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

//One server for all tests: Communicator binds port 4445 and its threads never end
//The TCP test runs last: a TCP client that leaves clears the hero list
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommunicatorTest {
    
    /**
     * A Check that returns false makes await read the next broadcast, while an assertion inside it
     * fails the test at once.
     */
    interface Check {
        boolean ok(ArrayList<HeroStats> heroes, ArrayList<Shot> shots);
    }
    
    @BeforeClass
    public static void startServer() throws Exception {
        Thread server = new Thread(() -> Server.main(new String[]{"tcp"}));
        server.setDaemon(true);//its threads are daemons too, so the run ends
        server.start();
        // Tries up to 101 connects 50 ms apart, about five seconds, then rethrows the last
        // IOException.
        for(int i = 0; ; i++){//up once it takes a TCP client
            try{
                new Socket(InetAddress.getLoopbackAddress(), 4445).close();
                return;
            }
            catch(IOException e){
                if(i == 100) throw e;
                Thread.sleep(50);
            }
        }
    }
    
    /**
     * Only id, health and position vary, and the other seven arguments are the same for every test
     * hero.
     */
    static HeroStats hero(int id, int health, double x, double y){
        return new HeroStats(id, health, x, y, 0, 0, false, true, true, false, false);
    }
    
    /**
     * Returns null when the id is absent, which is how checks tell that a hero has not arrived
     * yet.
     */
    static HeroStats find(ArrayList<HeroStats> heroes, int id){
        for(HeroStats h : heroes){
            if(h.id == id) return h;
        }
        return null;
    }
    
    /**
     * Shots are matched by y because each test gives its shots distinct y values while x moves.
     */
    static Shot shot(ArrayList<Shot> shots, int y){
        for(Shot s : shots){
            if(s.y == y) return s;
        }
        return null;
    }
    
    static DatagramSocket client() throws Exception {
        // Port 0 gives each client its own ephemeral port, and the timeout makes receive throw
        // rather than block forever when no broadcast comes.
        DatagramSocket d = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        d.setSoTimeout(5000);
        return d;
    }
    
    static void send(DatagramSocket d, HeroStats hero, Shot... shots) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bos);
        out.writeObject(hero);
        out.writeObject(new ArrayList<Shot>(Arrays.asList(shots)));
        // Closing flushes the object stream's internal buffer, so toByteArray holds the complete
        // stream.
        out.close();
        byte[] b = bos.toByteArray();
        d.send(new DatagramPacket(b, b.length, InetAddress.getLoopbackAddress(), 4445));
    }
    
    static Callable<ObjectInputStream> broadcasts(DatagramSocket d){
        return () -> {
            // 65536 bytes covers the largest UDP payload, so a broadcast is never cut short.
            byte[] buffer = new byte[65536];
            DatagramPacket p = new DatagramPacket(buffer, buffer.length);
            d.receive(p);
            // Only p.getLength() bytes are parsed, not the whole buffer.
            return new ObjectInputStream(new ByteArrayInputStream(buffer, 0, p.getLength()));
        };
    }
    
    //reads what the server sends until the check passes
    @SuppressWarnings("unchecked")
    static void await(Callable<ObjectInputStream> source, Check check) throws Exception {
        // Each source.call can itself block up to the socket timeout, so a failing await can take
        // longer than five seconds.
        long end = System.currentTimeMillis() + 5000;
        while(System.currentTimeMillis() < end){
            ObjectInputStream in = source.call();
            if(check.ok((ArrayList<HeroStats>) in.readObject(), (ArrayList<Shot>) in.readObject())) return;
        }
        fail("the server never sent what was awaited");
    }
    
    @Test
    public void heroesJoinAndUpdateOverUdp() throws Exception {
        DatagramSocket a = client(), b = client();
        send(a, hero(1, 100, 100, 500));
        send(b, hero(2, 100, 200, 500));
        // Each client awaits its own copy, which shows that broadcasts reach both senders.
        Check both = (heroes, shots) -> find(heroes, 1) != null && find(heroes, 2) != null;
        await(broadcasts(a), both);
        await(broadcasts(b), both);
        
        // Three bytes are not a valid serialization stream, and the later awaits only pass if the
        // server keeps running after it.
        a.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, InetAddress.getLoopbackAddress(), 4445));//a bad datagram is skipped
        send(a, hero(1, 50, 150, 500));//the client's health is not taken
        await(broadcasts(b), (heroes, shots) -> {
            // Broadcasts sent before the update still show x 100, so the check waits for x 150.
            if(find(heroes, 1).x != 150) return false;
            assertEquals(100, find(heroes, 1).health);
            // This removal acts only on the deserialized copy and leaves the server's list
            // unchanged.
            heroes.remove(find(heroes, 1));
            assertNull(find(heroes, 1));
            return true;
        });
    }
    
    @Test
    public void shotsMoveAndHitOtherHeroesAndWalls() throws Exception {
        DatagramSocket a = client(), b = client();
        send(a, hero(3, 100, 300, 300));
        await(broadcasts(a), (heroes, shots) -> find(heroes, 3) != null);
        // The shot starts at x 210 and y 310 moving toward larger x, toward hero 3 at x 300.
        send(b, hero(4, 100, 200, 300), new Shot(false, 210, 310, 4));
        await(broadcasts(b), (heroes, shots) -> shot(shots, 310) != null && shot(shots, 310).x > 210);
        // The shot vanishes once it reaches hero 3, and the next broadcast shows a hit costs 25
        // health, from 100 to 75.
        await(broadcasts(b), (heroes, shots) -> shot(shots, 310) == null);
        await(broadcasts(b), (heroes, shots) -> {
            assertEquals(75, find(heroes, 3).health);
            assertEquals(100, find(heroes, 4).health);//its own shot
            return true;
        });
        // Hero 3 resends with health 100, and x 301 marks which broadcasts came after it, so a
        // kept 75 shows the sent health is ignored.
        send(a, hero(3, 100, 301, 300));
        await(broadcasts(a), (heroes, shots) -> {
            if(find(heroes, 3).x != 301) return false;
            assertEquals(75, find(heroes, 3).health);
            return true;
        });
        
        // With true as the first argument the shots move toward smaller x, starting left of both
        // heroes, so nothing but the edge can remove them.
        send(b, hero(4, 100, 200, 300), new Shot(true, 150, 100, 4), new Shot(true, 155, 105, 4));
        await(broadcasts(b), (heroes, shots) -> shot(shots, 100) != null && shot(shots, 100).x < 150);
        await(broadcasts(b), (heroes, shots) -> shot(shots, 100) == null && shot(shots, 105) == null);//the left wall
        
        PrintStream out = System.out;//the shot loop prints what it fails on
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try{
            for(int i = 0; i < 3000; i++){//shots come in while the shot loop runs
                // y cycles through 20 to 89, and the 1 ms pause every third send spreads 3000
                // frames over many passes of the shot loop.
                send(b, hero(4, 100, 200, 300), new Shot(true, 150, 20 + i % 70, 4));
                if(i % 3 == 0) Thread.sleep(1);
            }
            // This gives the shot loop time to process the last shots before the output is
            // restored.
            Thread.sleep(200);
        }finally{
            System.setOut(out);
        }
        assertFalse(log.toString().contains("ConcurrentModificationException"));
    }
    
    @Test
    public void tcpPlayersAreServed() throws Exception {
        // Ids 5 and 6 are new to the server, and each has its own shot at y 205 or 206.
        for(int id = 5; id <= 6; id++){//the second client comes once the first has gone
            final int me = id;
            Socket s = new Socket(InetAddress.getLoopbackAddress(), 4445);
            s.setSoTimeout(5000);
            ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
            out.writeObject(hero(me, 100, 700, 400));
            out.writeObject(new ArrayList<Shot>(Arrays.asList(new Shot(false, 500, 200 + me, me))));
            out.flush();
            // ObjectInputStream's constructor blocks until the server's stream header arrives, so
            // the client's header and first frame are flushed before it.
            ObjectInputStream in = new ObjectInputStream(s.getInputStream());
            // Each read first sends one frame and then returns the same stream, so await reads the
            // reply to that frame.
            await(() -> {//a client sends its hero every frame
                out.writeObject(hero(me, 100, 700, 400));
                out.writeObject(new ArrayList<Shot>());
                out.flush();
                return in;
            }, (heroes, shots) -> find(heroes, me) != null 
                    && shot(shots, 200 + me) != null && shot(shots, 200 + me).x > 500);
            s.close();
        }
    }
}
