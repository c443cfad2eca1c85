/**
 * Creates a Communicator and opens its TCP connection only when the first argument is tcp.
 */
public class Server {
    public static void main(String[] args){
        Communicator communicator = new Communicator();
        if(args.length > 0 && args[0].equals("tcp")){
            communicator.establishConnection();
        }
    }
}
