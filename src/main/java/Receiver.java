/*
 * Pairs an accepted socket with a shared hero list and hands this Receiver to a ReceiverClosure
 * thread that receive starts.
 */
import java.net.Socket;
import java.util.ArrayList;

public class Receiver {
    int numberOfThreads = 0;
    Socket socket;
    ArrayList<HeroStats> list;
    
    public Receiver(Socket socket, ArrayList<HeroStats> list){
        this.socket = socket;
        this.list = list;
    }
    
    public void receive(){
        new ReceiverClosure(this).start();
    }
}
