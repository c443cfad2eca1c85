import java.net.Socket;

class ServerThread extends Thread{

    Socket s;
    
    public ServerThread(Socket s){

        this.s = s;
    }
}
