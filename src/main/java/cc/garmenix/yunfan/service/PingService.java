/*
 * A bound Android service that measures latency and packet loss to a list of targets sent by a
 * server, then stores the results. startPing posts to messageHandler. If the network is up,
 * messageHandler asks ServerClient for the ping settings. A what 3 message carrying a JSONArray
 * updates the static UDP and ping settings, rebuilds pingTargets, then runs either UdpPingTask,
 * which sends numbered UDP datagrams and times their echoes, or one IcmpPingTask thread per
 * target, which runs the system ping command. Both paths end in reportResult, which clears
 * running, replaces the stored PingDao records and posts 0x10 to the client's callbackHandler.
 */
package cc.garmenix.yunfan.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cc.garmenix.yunfan.config.SessionUtils;
import cc.garmenix.yunfan.db.PingDao;
import cc.garmenix.yunfan.db.PingRecord;
import cc.garmenix.yunfan.server.ServerClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PingService extends Service {
    /**
     * Targets of the current run. The list is cleared and refilled on each what 3 message, read by
     * the ping tasks, and saved by reportResult after the tasks have filled in their stats.
     */
    private ArrayList<PingRecord> pingTargets = new ArrayList<PingRecord>();
    /**
     * The UDP and ping settings start with these values and are overwritten from the first element
     * of the config array. Because they are static, they carry over to later runs and to other
     * instances.
     */
    private static int udpPort = 2524;
    private static int udpTimeout = 5000;
    /**
     * Datagrams sent to each target in each one-second round.
     */
    private static int udpNumber = 20;
    /**
     * Size of each UDP payload and of the receive buffer; the first four bytes carry the session
     * id.
     */
    private static int udpLength = 32;
    /**
     * A value of 1 selects the UDP test; any other value selects the system ping command.
     */
    private static int clientUdpOn = 1;
    /**
     * Kept as strings because they are only joined into the ping command line.
     */
    private static String pingInterval = "0.2";
    private static String pingCount = "40";
    private static String pingTimeout = "5";

    /**
     * Returns howMany uppercase letters picked with a fresh Random, used as filler for UDP
     * payloads; zero gives an empty array.
     */
    private static char[] randomLetters(int howMany) {
        char[] chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        Random random = new Random();
        char[] finalResult = new char[howMany];
        for (int i = 0; i < howMany; i++) {
            finalResult[i] = chars[random.nextInt(chars.length)];
        }
        return finalResult;
    }

    /**
     * Outgoing datagram buffer, shared by all send rounds; each round replaces it per target
     * before writing session ids into it.
     */
    private static byte[] payload = null;
    /**
     * Static stop flag for the UDP receiver loop; volatile so the receiver thread sees the result
     * task set it.
     */
    private static volatile boolean udpStopped = false;

    /**
     * Runs one UDP measurement over targets: a receiver thread, send rounds scheduled one second
     * apart, and a result task at udpTimeout that computes the stats and reports them.
     */
    private class UdpPingTask implements Runnable {

        ArrayList<PingRecord> targets;

        public UdpPingTask(ArrayList<PingRecord> targets) {
            this.targets = targets;
        }

        @Override
        public void run() {

            // Counts the one-second send rounds and leaves the last second of udpTimeout for
            // replies. For example, 5000 ms gives 5 - 1 = 4 rounds and expectednum = 4 * 20 = 80
            // datagrams per target. With 1500 ms, times is 0, nothing is sent, and every target
            // ends at 999 with 100% loss.
            final int times = udpTimeout / 1000 - 1;
            final int expectednum = times * udpNumber;

            // One thread per send round, plus one for the result task.
            ScheduledExecutorService executorService = Executors
                    .newScheduledThreadPool(times + 1);

            // Sent sessions, one list per target, keyed by the target's address string. The
            // receiver uses the session id as the list index, which matches the order in which the
            // send rounds append entries.
            final Map<String, List<SessionRecord>> records = new HashMap<String, List<SessionRecord>>();
            // Reset before the receiver starts, because the flag is static and a previous run
            // leaves it true.
            udpStopped = false;
            for (PingRecord targetRecord : targets) {
                // Preset failure values. They remain if creating the socket throws, because the
                // outer catch then ends the run with no result task and no report.
                targetRecord.setAvg(999);
                targetRecord.setMin(999);
                targetRecord.setMax(999);
                targetRecord.setLoss("100%");
                List<SessionRecord> list = new ArrayList<SessionRecord>();
                records.put(targetRecord.getAddr(), list);
            }

            try {
                // 建立一个发送数据包的Socket
                final DatagramSocket socket = new DatagramSocket();
                // 设置超时
                socket.setSoTimeout(udpTimeout);
                // The receiver thread stores each reply's arrival time as the endTime of its
                // session. The loop ends when receive throws, either on the socket timeout or when
                // the result task closes the socket.
                new Thread(new Runnable() {
                    public void run() {
                        // 声明一个数据包，用来存放ping的内容
                        DatagramPacket packet = new DatagramPacket(new byte[udpLength], udpLength);
                        while (!udpStopped) {
                            try {
                                // 接收一个数据包的ping回复
                                socket.receive(packet);
                            } catch (Exception e) {
                                if (socket != null) {
                                    socket.close();
                                }
                                break;
                            }
                            // The time is taken right after receive returns, so the measured round
                            // trip leaves out the decoding below.
                            long cbtime = System.currentTimeMillis();
                            String ip = packet.getAddress().getHostAddress();
                            byte[] data = packet.getData();
                            // Decodes the big-endian session id written by the sender; bytes 0, 0,
                            // 1, 44 give 256 + 44 = 300.
                            int session = ((data[0] & 0x000000FF) << 24) + ((data[1] & 0x000000FF) << 16)
                                    + ((data[2] & 0x000000FF) << 8) + (data[3] & 0x000000FF);

                            try {
                                // Ids outside the range this run sent are logged and skipped. A
                                // failed lookup below, such as a reply from an address string with
                                // no entry, is swallowed.
                                if (session < 0 || session >= expectednum) {
                                    Log.d("SPEED", (data[0] + " " + data[1] + " " + data[2] + " " + data[3] + "" + (session)
                                            + " all:" + expectednum));
                                    continue;
                                }
                                // The session id doubles as the list index.
                                SessionRecord r = records.get(ip).get(session);
                                r.endTime = cbtime;

                            } catch (Exception e) {
                            }
                        }

                        Log.d("SPEED", "It is timeout.");
                    }

                }).start();

                // The result task first sets the stop flag and closes the socket so the receiver
                // loop ends, then turns each target's sessions into stats.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("SPEED", "result task begin run.");
                        udpStopped = true;
                        if (socket != null) {
                            socket.close();
                        }
                        for (PingRecord record : targets) {
                            String ip = record.getAddr();
                            List<SessionRecord> list = records.get(ip);
                            int receivednum = 0;
                            int totaltime = 0;
                            // mintime starts at 999 and maxtime at 0, so the first answered
                            // session sets both.
                            int mintime = 999;
                            int maxtime = 0;
                            for (SessionRecord sr : list) {
                                // An endTime of 0 marks a session that got no reply.
                                if (sr.endTime == 0)
                                    continue;
                                receivednum++;
                                int ms = (int) (sr.endTime - sr.startTime);
                                totaltime += ms;
                                if (ms < mintime)
                                    mintime = ms;
                                if (ms > maxtime)
                                    maxtime = ms;
                            }
                            String loss = "";
                            int avg = 999;
                            int min = mintime;
                            int max = maxtime;
                            try {
                                // With no expected or no received packets, the same failure values
                                // as the preset are reported; this also keeps expectednum from
                                // being used as a divisor when it is 0.
                                if (expectednum == 0 || receivednum == 0) {
                                    avg = 999;
                                    min = 999;
                                    max = 999;
                                    loss = "100%";
                                } else {
                                    avg = totaltime / receivednum;
                                    // Loss is rounded to a whole percent. For example, 80 expected
                                    // and 72 received give 8 / 80 * 100 = 10, so "10%". avg above
                                    // is the total milliseconds divided by the replies, using
                                    // integer division.
                                    loss = Math.round((expectednum - receivednum) * (1.0f) / expectednum * 100) + "%";
                                }
                            } catch (Exception e) {
                                avg = 999;
                                min = 999;
                                max = 999;
                            }
                            Log.d("SPEED", ip + " receivednum: " + receivednum + " expectednum:" + expectednum
                                    + " loss:" + loss);
                            record.setAvg(avg);
                            record.setMin(min);
                            record.setMax(max);
                            record.setLoss(loss);
                        }
                        // Cancels any send rounds still pending before saving and notifying.
                        executorService.shutdownNow();
                        reportResult();
                    }
                };

                // Round i starts at i * 1000 ms and sends ids i * udpNumber to (i + 1) * udpNumber
                // - 1 to every target. For example, round 2 with 20 per round sends ids 40 to 59.
                for (int i = 0; i < times; i++) {
                    final int time = i;
                    executorService.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // 创建发送方的数据报信息
                            for (PingRecord targetRecord : targets) {
                                String ip = targetRecord.getAddr();
                                InetAddress server;
                                try {
                                    // A target whose address does not resolve gets no sessions and
                                    // so ends with 100% loss.
                                    server = InetAddress.getByName(ip);
                                } catch (Exception e) {
                                    continue;
                                }
                                // New random filler for each target; its first four bytes are
                                // overwritten with the session id before each send.
                                payload = String.valueOf(randomLetters(udpLength)).getBytes();
                                // 发送给服务器端
                                DatagramPacket sendPacket = new DatagramPacket(payload,
                                        payload.length, server, udpPort);

                                for (int j = time * udpNumber; j < (time + 1) * udpNumber; j++) {
                                    // 发送数据报给服务器端
                                    payload[0] = (byte) ((j & 0xFF000000) >> 24);
                                    payload[1] = (byte) ((j & 0x00FF0000) >> 16);
                                    payload[2] = (byte) ((j & 0x0000FF00) >> 8);
                                    payload[3] = (byte) ((j & 0x000000FF));

                                    sendPacket.setData(payload);
                                    try {
                                        // The session is recorded before the send, so a quick
                                        // reply finds its entry; a failed send still leaves the
                                        // entry, which then counts as lost.
                                        SessionRecord r = new SessionRecord();
                                        r.sessionId = j;
                                        r.startTime = System.currentTimeMillis();
                                        records.get(ip).add(r);
                                        socket.send(sendPacket);
                                    } catch (Exception e) {
                                    }
                                }
                                Log.d("SPEED", "send pacs,ip:" + ip + " times:" + time);
                            }
                        }

                    }, i * 1000, TimeUnit.MILLISECONDS);

                }
                // With 5000 ms, the rounds start at 0 to 3000 ms and the results are computed at
                // 5000 ms.
                executorService.schedule(task, udpTimeout, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs the system ping command for one target and parses loss and min/avg/max from its output
     * into the record. It then sets dialup from a reachability check on the target's port.
     */
    private static class IcmpPingTask implements Runnable {

        private PingRecord target = null;

        public IcmpPingTask(PingRecord target) {
            this.target = target;
        }

        @Override
        public void run() {

            String ip = target.getAddr();
            String port = target.getPort();
            try {
                // 执行ping操作，获取ping的结果
                String cmdargs = "ping -i " + pingInterval + "" + pingCount + ""
                        + pingTimeout + " " + ip;
                // The command line is built from the configured interval, count and timeout
                // strings plus the target address.
                Process process = Runtime.getRuntime().exec(cmdargs);

                StringBuilder sb = new StringBuilder();
                // 取得ping执行后的结果
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        process.getInputStream()));
                String line = null;
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }
                in.close();
                // The output is read to the end of the stream before destroy is called, so
                // everything the command printed is in sb.
                process.destroy();
                String result = sb.toString();

                // Output without the statistics section marks the target as failed.
                if (result == null || !result.contains("ping statistics")
                        || !result.contains("")) {
                    target.setLoss("100%");
                    target.setMin(999);
                    target.setAvg(999);
                    target.setMax(999);

                } else {
                    String detailed = result.subSequence(
                            result.lastIndexOf("---") + "---".length(),
                            result.indexOf("")).toString();
                    // The summary fields are separated by commas, and the third one starts with
                    // the loss; "5% packet loss" yields "5%".
                    String[] stats = detailed.split(",");
                    String loss = stats[2].trim().substring(0, stats[2].trim().indexOf(" "));

                    // 设置总的包丢失率
                    target.setLoss(loss);

                    String rtt = result.substring(result.lastIndexOf("rtt min/avg/max/mdev = ")
                            + "rtt min/avg/max/mdev = ".length(), result.lastIndexOf(""));
                    // The rtt values are separated by slashes as min/avg/max/mdev, and each is cut
                    // to whole milliseconds, so 12.7 becomes 12.
                    String[] times = rtt.split("/");

                    target.setMin((int)Float.parseFloat(times[0]));
                    target.setAvg((int)Float.parseFloat(times[1]));
                    target.setMax((int)Float.parseFloat(times[2]));

                }
            } catch (Exception e) {
                // Any exception, including a parse error on unexpected output, sets the same
                // failure values.
                target.setLoss("100%");
                target.setMin(999);
                target.setAvg(999);
                target.setMax(999);
            }

            if ("".equals(port)) {
                target.setDialup(0);

            } else {
                // dialup is 1 only when SessionUtils reports the ip and port as reachable.
                boolean available = SessionUtils.isHostReachable(ip, port);
                target.setDialup(available ? 1 : 0);
            }
        }
    }

    /**
     * Ping threads of the current ICMP run; they are joined before reporting.
     */
    private ArrayList<Thread> threads = new ArrayList<Thread>();

    private Thread pingThread = null;

    /**
     * True from the network check until a report or a what 2 message; volatile because background
     * threads clear it in reportResult.
     */
    private volatile boolean running = false;

    /**
     * Set by a bound client; it is sent a what 0x10 message when a run finishes or is stopped.
     */
    private volatile Handler callbackHandler = null;

    /**
     * Created without a Looper argument, so it handles messages on the thread that constructs the
     * service.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Without a network connection nothing happens, and running stays as it was.
                if (SessionUtils.hasNetworkConnection(PingService.this)) {
                    running = true;
                    // The config fetch is given this handler as its callback target.
                    new ServerClient(PingService.this).fetchPingConfig(messageHandler);
                }

            } else if (msg.what == 2) {
                // Ends a run without measuring: clears running and notifies the client the same
                // way reportResult does.
                running = false;
                if (callbackHandler != null) {
                    Message m = callbackHandler.obtainMessage();
                    m.what = 0X10;
                    callbackHandler.sendMessage(m);
                }
            } else if (msg.what == 3) {
                if (msg.what == 3) {
                    if (pingTargets.size() > 0) {
                        pingTargets.clear();
                    }

                    if (threads.size() > 0) {
                        threads.clear();
                    }

                    // msg.obj must be a JSONArray. Each element describes one target, and the
                    // first element also carries the run settings.
                    JSONArray array = (JSONArray) msg.obj;
                    if (array.length() > 0) {
                        try {
                            // These are read in order inside one try, so a missing key stops the
                            // remaining assignments. For example, a missing "udplength" keeps the
                            // new udpNumber and udpTimeout but leaves udpLength and all later
                            // settings at their old values.
                            udpNumber = array.getJSONObject(0).getInt("udpnumber");
                            udpTimeout = array.getJSONObject(0).getInt("udptimeout");
                            udpLength = array.getJSONObject(0).getInt("udplength");

                            clientUdpOn = array.getJSONObject(0).getInt("clientudpon");
                            pingInterval = array.getJSONObject(0).getString("pinginterval");
                            pingCount = array.getJSONObject(0).getString("pingcount");
                            pingTimeout = array.getJSONObject(0).getString("pingtimeout");
                        } catch (JSONException e) {
                        }
                    }

                    for (int i = 0; i < array.length(); i++) {
                        PingRecord target = new PingRecord();
                        // An element that fails to parse is left out of pingTargets.
                        try {
                            JSONObject o = array.getJSONObject(i);
                            target.setGroupId(o.getInt(""));
                            target.setType(o.getInt("type"));
                            target.setAddr(o.optString(""));
                            target.setPort(o.optString("port"));
                            pingTargets.add(target);
                        } catch (Exception e) {
                        }
                    }

                    // 使用UDP发包测试
                    if (clientUdpOn == 1) {
                        // The UDP mode measures every target in one task on its own thread,
                        // including those the ICMP path skips.
                        new Thread(new UdpPingTask(pingTargets)).start();
                    }
                    // 使用常规ping方法测试
                    else {
                        pingThread = new Thread(new Runnable() {

                            @Override
                            public void run() {

                                for (PingRecord record : pingTargets) {
                                    try {
                                        // Targets with group id 0 or -1 get no ping thread but are
                                        // still saved by reportResult.
                                        if (record.getGroupId() == 0 || record.getGroupId() == -1)
                                            continue;
                                        Thread thread = new Thread(new IcmpPingTask(record));
                                        threads.add(thread);
                                        thread.start();
                                    } catch (Exception e) {
                                        continue;
                                    }
                                }

                                // An interrupted or failed wait ends the run without reporting
                                for (Thread t : threads) {
                                    try {
                                        t.join();
                                    } catch (InterruptedException e) {
                                        return;
                                    } catch (Exception e) {
                                        return;
                                    }
                                }

                                // Reached only after every ping thread has been joined.
                                reportResult();

                            }
                        });
                        pingThread.start();
                    }
                }
            }
        }

    };

    /**
     * Called from the UDP result task or from the ICMP coordinating thread. It saves every target
     * in pingTargets through PingDao.replaceAll and notifies the client, printing any failure
     * instead of throwing it.
     */
    private void reportResult() {
        try {
            running = false;
            new PingDao(this).replaceAll(pingTargets);
            if (callbackHandler != null) {
                Message m = callbackHandler.obtainMessage();
                m.what = 0X10;
                callbackHandler.sendMessage(m);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCallbackHandler(Handler handler) {
        callbackHandler = handler;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * Posts instead of calling directly, so the network check and the config fetch run on
     * messageHandler's thread.
     */
    public void startPing() {
        Message m = messageHandler.obtainMessage();
        m.what = 1;
        messageHandler.sendMessage(m);
    }

    static final HostnameVerifier allowAllHostnames = new HostnameVerifier() {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new PingBinder that hands back this service instance.
        return new PingBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart the service if it is killed; work starts through startPing,
        // not through start intents.
        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class PingBinder extends Binder {
        public PingService getService() {

            return PingService.this;
        }
    }
}
