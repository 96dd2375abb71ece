// Stand-in for the host program that loads a game's server class; the host is not rebuilt here.
// main(class name) builds the server, sets gameSetting.port from the setting server.port (a system
// property, by default 6421), calls onStart, calls onStop when the process is stopped, and keeps
// the process running.
package com.robot;

public abstract class MainServer {

    public static class GameSetting {
        public int port;
    }

    public final GameSetting gameSetting = new GameSetting();

    public void onStart() {
    }

    public void onStop() {
    }

    public static void main(String[] args) throws Exception {
        MainServer server = (MainServer) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        server.gameSetting.port = Integer.getInteger("server.port", 6421);
        Runtime.getRuntime().addShutdownHook(new Thread(server::onStop));
        server.onStart();
        Thread.currentThread().join();
    }
}
