/*
 * Runs the game server: it holds the authoritative hero list and the shots in flight, and pushes
 * both to clients. The constructor takes the UDP path. It loads the walls, then starts a 20 ms
 * physics thread, a receive thread that reads one HeroStats and one shot list per datagram, and a
 * send thread that broadcasts both lists to every known address about every 15 ms.
 * establishConnection is a TCP path that starts a reader and a writer thread for each accepted
 * socket. The threads share list and shotList, and wherever both are held, list is locked first.
 */
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;

public class Communicator {
    /**
     * Hero states matched by their id field, guarded by synchronizing on the list itself;
     * receivers replace entries, and collision code lowers health in place.
     */
    private ArrayList<HeroStats> list = new ArrayList();
    /**
     * Wall rectangles, filled once by loadMap before any thread starts, and only read afterwards.
     */
    private ArrayList<Rectangle> mapList = new ArrayList();
    /**
     * Live shots, each tagged with a server-assigned serverId; guarded by its own monitor.
     */
    private ArrayList<Shot> shotList = new ArrayList();
    private ArrayList<Shot> shotList2 = new ArrayList();
    private ArrayList<Shot> incommingShotList = new ArrayList();
    /**
     * Reply addresses for UDP clients, appended only inside the block that holds the list lock,
     * which is the same lock send holds while iterating.
     */
    private ArrayList<SocketAddress> listSocketAddress = new ArrayList();
    private Socket socket = null;
    /**
     * Bound to port 4445 in establishConnection2 and shared by the receive and send threads.
     */
    private DatagramSocket dsoc;
    /**
     * Incremented once per accepted TCP connection, so the first client brings it to 0.
     */
    private int numberOfPlayers = -1;
    private int removeIndexFromList;
    private ServerSocket ss = null;
    private final Communicator c = this;
    private boolean newClient;
    private HeroStats stat = new HeroStats();
    private HeroStats pokus = new HeroStats();
    /**
     * Pixels a shot moves per physics tick; at one tick about every 20 ms this is roughly 500 px
     * per second.
     */
    private int SHOT_SPEED = 10;
    /**
     * Next serverId to hand out; only read and incremented while the shotList lock is held.
     */
    private int idOfShot;
    private final Communicator communicator = this;
    /**
     * Accepts only the listed classes by name and rejects every other class; both the UDP and TCP
     * readers install it before their first readObject.
     */
    private final ObjectInputFilter gameObjects = ObjectInputFilter.Config.createFilter("HeroStats;Shot;java.util.ArrayList;java.lang.Object;!*");//jen herni objekty
    
    /**
     * Constructing the object starts the UDP server threads, which keep running after the
     * constructor returns.
     */
    public Communicator(){
        establishConnection2();        
    }
    
    /**
     * The walls are loaded before the physics thread reads mapList, and the socket is bound before
     * the receive and send threads, which both use dsoc.
     */
    public void establishConnection2(){
        loadMap();
        refresh();        
        try{
            dsoc = new DatagramSocket(4445);
        }catch(IOException e){
            e.printStackTrace();
            System.out.println("Server error");
        }
        receive();
        send();
        
    }
    
    /**
     * Blocks the caller forever, accepting TCP clients on port 4445; receiveX and sendX are called
     * before the next accept, so each new ServerThread is built with the socket just accepted.
     */
    public void establishConnection(){        
            
        
        try{
            ss = new ServerSocket(4445);    
        }catch(IOException e){
            e.printStackTrace();
            System.out.println("Server error");
        }
    while(true){
        try{

        socket = ss.accept();//client connection accepted
        socket.setTcpNoDelay(true);
        // Integer.MAX_VALUE milliseconds is about 24.8 days, so reads in practice wait without
        // timing out.
        socket.setSoTimeout(Integer.MAX_VALUE);
        
        numberOfPlayers++;

        receiveX();//initiate thread for each player
        sendX();//initiate thread for each player

        System.out.println("connection Established");
        
        }catch(Exception e){
            e.printStackTrace();
            System.out.println("Connection Error");
        }
}
    }

    
        /**
         * Physics thread: each tick moves every shot and resolves collisions while holding both
         * locks; an exception is printed and the loop keeps going.
         */
        public void refresh(){
        Thread thread = new Thread(){
            public void run (){
            while(true){
                try{
                
                    synchronized(list){//stejne poradi zamku jako sendX
                    synchronized(shotList){
                    shotMove();
                    checkShotCollisions();
                    }
                    }
                    
                    // The sleep runs outside the locks, so the receive and send threads can take
                    // them between ticks.
                    Thread.sleep(20);
                }
                catch(Exception e){
                    System.out.println(e);
                }
            }
            }  
        };
        thread.start();    
    }

    /**
     * UDP reader: each datagram must carry a serialized HeroStats followed by an ArrayList of
     * Shot. New shots get consecutive serverIds. A hero with a known id replaces the stored
     * object, but the stored health is copied in first, so damage applied by checkShotCollisions
     * persists. An unknown id is appended, together with the sender's address.
     */
    public void receive(){
        Thread thread = new Thread(){
            public void run(){
                    boolean stop = false;
                    
                    while(!stop){
                        // A fresh 4096-byte buffer is used for each datagram;
                        // DatagramSocket.receive truncates longer payloads to this size.
                        byte[] buffer = new byte[4096];
                        DatagramPacket dpack = new DatagramPacket(buffer, buffer.length);
                        
                        ObjectInputStream in = null;
                        
                        boolean idFound;
                        ByteArrayInputStream bis = null;
                        
                        
                    try{                        
                        
                        
                        dsoc.receive(dpack);
                        
                        bis = new ByteArrayInputStream(buffer);
                        in = new ObjectInputStream(bis);
                        in.setObjectInputFilter(gameObjects);
                        
                        stat = (HeroStats) in.readObject(); 
                        ArrayList<Shot> incommingShotList = (ArrayList) in.readObject(); 
                        synchronized(shotList){
                        // Example: with idOfShot at 7 and two incoming shots, they get serverIds 7
                        // and 8, and the counter ends at 9.
                        for (Shot s : incommingShotList) { 
                            s.serverId = idOfShot;
                            shotList.add(s);
                            idOfShot++;
                        }
                        }

                    }
                    catch(IOException e){

                        e.printStackTrace();
                        System.out.println(e + " Receive IO error");
                        // The thread ends only when the socket is missing or closed.
                        stop = dsoc == null || dsoc.isClosed();
                        if(!stop) continue;//vadny datagram se preskoci
                    }                  
                    catch(Exception e){
                        
                        System.out.println(e +" chyba je v receive");
                        
                        stop = dsoc == null || dsoc.isClosed();
                        if(!stop) continue;//vadny datagram se preskoci
                    }
                    idFound = false;
                    synchronized(list){
                        for(int i=0; i < list.size(); i++)
                        {
                            if(list.get(i).id == stat.id){
                                stat.health = list.get(i).health;
                                list.set(i, stat);
                                idFound = true;
                            }
                        }
                        if(! idFound){
                            list.add(stat);
                            // The address is recorded only the first time an id is seen, so
                            // broadcasts go to the address of that hero's first datagram.
                            listSocketAddress.add(dpack.getSocketAddress());
                        }
                    }
                    if(stop){
                        list.clear();
                    } 
            }
            }
        };
        thread.start();
    }
    /**
     * TCP reader for one client: the object stream is opened once, then each loop reads a
     * HeroStats and then a shot list, the same order the client must write them in. Any failure
     * sets stop. Heroes are merged as in receive, but no address is stored, because replies go
     * over this connection's stream.
     */
    public void receiveX(){
        Thread serverThread = new ServerThread(socket){
        public void run(){
            
                    InputStream  is = null;
                    OutputStream os = null;
                    ObjectOutputStream oos = null;
                    ObjectInputStream  ois = null;

                    String line = null;
                    boolean stop = false;


                try{
                    s.setTcpNoDelay(true);
                    s.setSoTimeout(Integer.MAX_VALUE);//2147483647                    

                    is = s.getInputStream(); 
                    // The ObjectInputStream constructor blocks until the peer's stream header
                    // arrives, so the thread waits here for the client to create its
                    // ObjectOutputStream.
                    ois = new ObjectInputStream(is);
                    ois.setObjectInputFilter(gameObjects);
                }
                catch(Exception e){
                    System.out.println(e);
                    stop = true;

                }
            while(!stop){
                try{
                    
                        stat = (HeroStats) ois.readObject();
                        ArrayList<Shot> incommingShotList = (ArrayList) ois.readObject(); 
                        synchronized(shotList){
                        // Here s is the Shot loop variable, shadowing the thread's socket field s.
                        for (Shot s : incommingShotList) { 
                            s.serverId = idOfShot;
                            shotList.add(s);
                            idOfShot++;
                        }
                        }
                    
                }
                catch(IOException e){
                    System.out.println(e);
                    line = this.getName();
                    System.out.println("IO Error/ Client " + line + " terminated abruptly");
                    stop = true;
                }                  
                catch(NullPointerException e){
                    line = this.getName();
                    System.out.println("Client " + line + " Closed");
                    stop = true;
                }
                catch(Exception e){
                    
                    System.out.println(e +"chyba je v receive");
                    
                    stop = true;
                }
                boolean idFound = false;
                synchronized(list){
                    for(int i=0; i < list.size(); i++)
                    {
                        if(list.get(i).id == stat.id){
                            stat.health = list.get(i).health;
                            list.set(i, stat);
                            idFound = true;
                        }
                    }
                    if(! idFound){
                        list.add(stat);
                    }
                }
                if(stop){
                    list.clear();
                }
            }
        }};
        serverThread.start();      
    }
    
    /**
     * Broadcast thread: about every 15 ms it serializes the hero list and a shot snapshot into one
     * byte array and sends that same datagram to each recorded address. Any exception ends the
     * thread.
     */
    public void send(){
        Thread thread = new Thread(){
            public void run (){//SEND                      
        boolean stop = false;
        
        while(!stop){

            
            try{
                Thread.sleep(15);
            }
            catch(Exception e){
                System.out.println(e);
            }
            try{                                                          
                synchronized(list){//receive adds heroes and addresses under this lock
                    synchronized(shotList){
                    // receive adds shots while holding only the shotList lock, so a clone keeps
                    // the serialized list steady; the physics thread needs the list lock held
                    // here, so shot positions cannot change mid-send.
                    shotList2 = (ArrayList) shotList.clone();
                    }
                    byte[] buffer = gameObjectsToBytes(list, shotList2);
                    
                    
                    Iterator<SocketAddress> it = listSocketAddress.iterator();
                    
                    while (it.hasNext()){
                        SocketAddress sa = it.next();
                        dsoc.send(new DatagramPacket(buffer, buffer.length, sa));
                    }
                }
            }
            catch(IOException e){
            stop = true;
            e.printStackTrace();
            System.out.println("Server IO send error");
            }
            catch(Exception e){
            stop = true;
            e.printStackTrace();
            System.out.println("Server send error");
            }
        }   
    }
            };
            thread.start();
        }
        /**
         * TCP writer for one client: about every 15 ms it writes the hero list, then a shot
         * snapshot, to the connection's object stream, in the order receiveX-style readers expect;
         * any error ends the thread.
         */
        public void sendX(){  //SEND
             Thread serverThread = new ServerThread(socket){
        public void run(){
            
                    InputStream  is = null;
                    OutputStream os = null;
                    ObjectOutputStream oos = null;
                    ObjectInputStream  ois = null;
                    Socket s = socket;
                    String line = null;
                    HeroStats stats = null;
                    boolean stop = false;


                try{
                    s.setTcpNoDelay(true);               
                    s.setSoTimeout(Integer.MAX_VALUE);//2147483647
                    os = s.getOutputStream();
                    oos = new ObjectOutputStream(os);
                }
                catch(NullPointerException e){
                    line = this.getName();
                    System.out.println("Client " + line + " Closed");
                    stop = true;
                }
                catch(Exception e){
                    System.out.println(e +"chyba je v send");
                    stop = true;
                }
        
        while(!stop){
            
            try{
                Thread.sleep(15);
            }
            catch(Exception e){
                System.out.println(e);
            }
            try{
                synchronized(list){
                    oos.writeObject(list);
                    synchronized(shotList){
                    shotList2 = (ArrayList) shotList.clone();
                    oos.writeObject(shotList2);
                    }
                    oos.flush();
                    // reset clears the stream's table of objects already written; without it,
                    // later writes of the same list would go out as back-references, and the
                    // client would keep the first state it received.
                    oos.reset();
                }
                    
            }
            catch(IOException e){
                System.out.println(e);
                line = this.getName();
                System.out.println("IO Error/ Client " + line + " terminated abruptly");
                stop = true;
            }  
            
            catch(NullPointerException e){
                line = this.getName();
                System.out.println("Client " + line + " Closed");
                stop = true;
            }
            catch(Exception e){
                System.out.println(e +"chyba je v send2");
                stop = true;
            }
    
        }
            }
            
        };
        serverThread.start();
        }
        
        /**
         * Callers must hold the shotList lock; refresh does. Example: a left-facing shot at x=100
         * moves to 90 in one tick, and a right-facing one moves to 110.
         */
        public void shotMove(){
            Iterator<Shot> it = shotList.iterator();
            
            while (it.hasNext()){
                Shot tmp = it.next();
                if(tmp.isLeft){
                    tmp.x -= SHOT_SPEED;
                }
                else{
                    tmp.x += SHOT_SPEED;
                }
            }
            
        }
        
        /**
         * Subtracts damage from each hero whose id matches and applies no lower bound, so 10 HP
         * minus 25 gives -15; callers hold the list lock.
         */
        public void giveDamage(int id, int damage){
            Iterator<HeroStats> itH = list.iterator();
            
            while(itH.hasNext()){
                HeroStats h = itH.next();
                if(id == h.id){
                    h.health -= damage;
                }
                // This prints every hero, not only the one that was hit.
                System.out.println("ID= " + h.id +"  HP= "+ h.health);
            }
            
        }
        /**
         * Arguments are x, y, width, height. The two platforms span x 100 to 350 at y 650 and x
         * 200 to 600 at y 590, each 5 px thick.
         */
        public void loadMap(){
            mapList.add(new Rectangle(0,0, 1008, 5));//Horni hranice mapy
            mapList.add(new Rectangle(-5,0,10,740));//Levy hranice mapy
            mapList.add(new Rectangle(0,710,1008,5));//dolni hranice mapy
            mapList.add(new Rectangle(1008,0,10,740));//Pravy hranice mapy
            
            mapList.add(new Rectangle(100, 650, 250, 5));
            mapList.add(new Rectangle(200, 590, 400, 5));
            
            //Vychazi z rohu tycu        x   y     sX   sY
        }
        
        
        
        
        /**
         * Gathers the serverIds of shots that touch any wall, or any hero other than their
         * shooter, and applies damage as it finds hits. It removes those shots in a second pass,
         * so the outer iterator is never disturbed by a removal.
         */
        public void checkShotCollisions(){
            ArrayList<Integer> indexToDelete = new ArrayList();
            
            Rectangle shotRectangle;
            Iterator<Shot> it = shotList.iterator();
            
            while (it.hasNext()){
                   

                Shot s = it.next();
                shotRectangle = s.getRectangle();
                       
                for (Rectangle wall : mapList) {//Porovnej s kazdou stenou
                    
                    if (shotRectangle.intersects(wall)) {
                        // A shot touching two walls is recorded twice; the second removal pass
                        // simply finds no match.
                        indexToDelete.add(s.serverId);
                    }
                }
                
                //Check collision with heroes
                Rectangle hero;
                Iterator<HeroStats> itH = list.iterator();
                
                while(itH.hasNext()){
                    HeroStats h = itH.next();
                    hero = h.getRectangle();
                    // A shot never hits the hero whose id equals the shot's id.
                    if(shotRectangle.intersects(hero) && h.id != s.id){
                        indexToDelete.add(s.serverId);
                        // Damage is applied at once for each overlapping hero, even if the same
                        // shot also hit a wall this tick.
                        giveDamage(h.id, s.damage);
                    }
                }
                
            }
                    
            for (int del : indexToDelete) {
                Iterator<Shot> iter = shotList.iterator();
                while (iter.hasNext()) {
                    Shot delShot = iter.next();
                    if(delShot.serverId == del){
                        iter.remove();
                    }
                }
            }
            shotList2 = shotList;
        }
        
       
        /**
         * Writes the heroes, then the shots, into one object stream, so a reader must call
         * readObject in that same order; errors on close are swallowed.
         */
        public byte[] gameObjectsToBytes(ArrayList<HeroStats> stats, ArrayList<Shot> shots ) throws Exception { 
          ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
          ObjectOutput out = null; 
          try { 
              out = new ObjectOutputStream(bos); 
              out.writeObject(stats);
              out.writeObject(shots);
              return bos.toByteArray(); 
          }
          finally { 
              try { 
                  if (out != null) { out.close();
                }
            }
            catch (IOException ex) { // ignore close exception 
            } 
            try { 
                bos.close(); 
            }
            catch (IOException ex) { // ignore close exception 
            } 
        } 
        }
        
        
        

/**
 * Thread that carries a client socket in s; its own run is empty, so the anonymous subclasses in
 * receiveX and sendX supply the loop.
 */
class ServerThread extends Thread{

    Socket s;
    
    public ServerThread(Socket s){

        this.s = s;
    }
    
    @Override
    public void run(){
    
    }
}
}
