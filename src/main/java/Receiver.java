import java.net.Socket;
import java.util.ArrayList;

public class Receiver {
    private int numberOfThreads = 0;
    private Socket socket;
    private ArrayList<HeroStats> list;
    
    public Receiver(Socket socket, ArrayList<HeroStats> list){
        this.socket = socket;
        this.list = list;
    }
    
    public void receive(){
        new ReceiverClosure(this).start();
    }
    
    static int access$008(Receiver receiver){
        return receiver.numberOfThreads++;
    }
    static Socket access$100(Receiver receiver){
        return receiver.socket;
    }
    static ArrayList<HeroStats> access$200(Receiver receiver){
        return receiver.list;
    }
}
