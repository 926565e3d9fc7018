/*
 * A singleton Bluetooth client that scans for nearby devices, reports their names to native game
 * code, connects to one the player picks, and reassembles incoming text messages before passing
 * them to native callbacks. getInstance creates the client and init fetches the adapter.
 * searchServer and startClient start discovery and register a receiver that fills _devices and
 * resends the joined names after each device is found. joinServer(index) picks from that same
 * list, so it needs a search to have run first. The connection goes through BlueToothService:
 * writeData sends through it, and readData collects chunks in readDataString until a message ends
 * with '!'.
 */
package com.selrora.petk.buletooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NativeCallBacks;

/**
 * Extends BlueToothConnect; init sets the inherited type field to 2, and readData overrides the
 * inherited receive hook.
 */
@SuppressLint("NewApi")
public class BlueToothClient extends BlueToothConnect{
	
	/**
	 * Each text is a contiguous slice [start, end) of this table, decoded with one key per slice.
	 * Every offset passed to decodeString depends on this exact layout, so inserting or removing a
	 * value shifts every later slice.
	 */
	private static short[] encodedStrings = { 5664, 5671, 5758, 5745, 5669, 5750, 5666, 5750, 5739, 5671, 5664, 5671, 5669, 5739, 5751, 5751, 5666, 5667, 5739, 5758, 5671, 5749, 5759, 5739, 5750, 5758, 5750, 5750, 5748, 5750, 5750, 5669, 5759, 5671, 5744, 5744, 3446, 3441, 3368, 3367, 3443, 3360, 3444, 3360, 3389, 3441, 3446, 3441, 3443, 3389, 3361, 3361, 3444, 3445, 3389, 3368, 3441, 3363, 3369, 3389, 3360, 3368, 3360, 3360, 3362, 3360, 3360, 3443, 3369, 3441, 3366, 3366, -15297, -15343, -15352, -15336, -15319, -15342, -15342, -15351, -15339, -15298, -15343, -15340, -15336, -15341, -15351, -15267, -15334, -15336, -15351, -15308, -15341, -15346, -15351, -15332, -15341, -15330, -15336, -20364, -20362, -20377, -20393, -20362, -20379, -20358, -20368, -20362, -20387, -20366, -20354, -20362, -20384, -20429, -20383, -20378, -20355, -27494, 32083, 32125, 32100, 32116, 32069, 32126, 32126, 32101, 32114, 32121, 32082, 32125, 32120, 32116, 32127, 32101, 32049, 32120, 32127, 32120, 32101, -6462, 2896, 3617, 3892, 10006, 3892, 10006, 3124, 2586, -4666, 6978, 15441, 26916, 27697, 27710, 27700, 27682, 27711, 27705, 27700, 27774, 27698, 27708, 27685, 27701, 27684, 27711, 27711, 27684, 27704, 27774, 27697, 27700, 27697, 27680, 27684, 27701, 27682, 27774, 27697, 27699, 27684, 27705, 27711, 27710, 27774, 27650, 27669, 27649, 27653, 27669, 27651, 27652, 27663, 27668, 27673, 27651, 27667, 27679, 27654, 27669, 27650, 27665, 27666, 27676, 27669, 29922, 29933, 29927, 29937, 29932, 29930, 29927, 29869, 29921, 29935, 29942, 29926, 29943, 29932, 29932, 29943, 29931, 29869, 29922, 29927, 29922, 29939, 29943, 29926, 29937, 29869, 29926, 29947, 29943, 29937, 29922, 29869, 29895, 29898, 29904, 29888, 29900, 29909, 29894, 29905, 29890, 29889, 29903, 29894, 29916, 29895, 29910, 29905, 29890, 29911, 29898, 29900, 29901, 28322, 28300, 28309, 28293, 28340, 28303, 28303, 28308, 28291, 28296, 28323, 28300, 28297, 28293, 28302, 28308, 28352, 28297, 28302, 28297, 28308, 28352, 28293, 28302, 28292, 19350, 19347, 19350, 19335, 19331, 19346, 19333, 19417, 19358, 19332, 19379, 19358, 19332, 19348, 19352, 19329, 19346, 19333, 19358, 19353, 19344, 19415, 19402, 19402, 19415, 19331, 19333, 19330, 19346, 17568, 17570, 17581, 17543, 17578, 17584, 17568, 17580, 17589, 17574, 17585, 17635, 17662, 17662, 17635, 17573, 17570, 17583, 17584, 17574, 17325, 17322, 17343, 17324, 17322, 17309, 17330, 17335, 17339, 17328, 17322, 17406, 17390, 29129, 29134, 29147, 29128, 29134, 29177, 29142, 29139, 29151, 29140, 29134, 29082, 29067, 18670, 18624, 18649, 18633, 18680, 18627, 18627, 18648, 18639, 18628, 18671, 18624, 18629, 18633, 18626, 18648, 18572, 18655, 18648, 18637, 18654, 18648, 18671, 18624, 18629, 18633, 18626, 18648, 18572, 18655, 18648, 18637, 18654, 18648, 18956, 18947, 18953, 18975, 18946, 18948, 18953, 19011, 18959, 18945, 18968, 18952, 18969, 18946, 18946, 18969, 18949, 19011, 18953, 18952, 18971, 18948, 18958, 18952, 19011, 18956, 18958, 18969, 18948, 18946, 18947, 19011, 18987, 18978, 19000, 18979, 18985, 22564, 22571, 22561, 22583, 22570, 22572, 22561, 22635, 22567, 22569, 22576, 22560, 22577, 22570, 22570, 22577, 22573, 22635, 22564, 22561, 22564, 22581, 22577, 22560, 22583, 22635, 22564, 22566, 22577, 22572, 22570, 22571, 22635, 22529, 22540, 22550, 22534, 22538, 22547, 22528, 22551, 22556, 22554, 22531, 22540, 22539, 22540, 22550, 22541, 22528, 22529, 17792, 17838, 17847, 17831, 17814, 17837, 17837, 17846, 17825, 17834, 17793, 17838, 17835, 17831, 17836, 17846, 17890, 17841, 17846, 17827, 17840, 17846, 17793, 17838, 17835, 17831, 17836, 17846, 17890, 17831, 17836, 17830};

	public static BluetoothSocket clientSocket = null; 
	/**
	 * Decoded when the instance is constructed; each slice is 36 values long, the length of a
	 * canonical UUID string. UUID.fromString throws IllegalArgumentException if the decoded text
	 * is not a valid UUID, which would make construction fail.
	 */
	final String SPP_UUID = decodeString(0, 36, 5702);
	UUID uuid = UUID.fromString(decodeString(36, 72, 3344));
	/**
	 * Singleton holder; getInstance sets it once and nothing resets it.
	 */
	static BlueToothClient client = null;
	BluetoothAdapter adapter;
	BluetoothDevice device;
	BroadcastReceiver receiver;
	/**
	 * Devices found in discovery order; stays null until the first successful startClient.
	 * joinServer's index and the order of names sent to native code both refer to positions in
	 * this list.
	 */
	private List<BluetoothDevice> _devices = null;
	/**
	 * Holds a partial incoming message; readData empties it once a chunk ending in '!' completes
	 * the message.
	 */
	public String readDataString = "";
	/**
	 * Lazily creates the client and runs init exactly once; every later call returns the same
	 * object.
	 */
	public static BlueToothClient getInstance(){
		System.out.println(decodeString(72, 99, -15235));
		if(client == null){
			client = new BlueToothClient();
			client.init();
		}
		return client;
	}
	/**
	 * If the device has no Bluetooth, adapter stays null after the toast, and startClient returns
	 * early because of that.
	 */
	public void init(){
		this.type = 2;
		System.out.println(decodeString(118, 139, 32017));
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();  
            if (adapter == null) {
                Toast.makeText(AppActivity.getInstance(), decodeString(139, 152, 26907), Toast.LENGTH_LONG).show(); 
            } 
             
        } catch (Exception e) { 
            e.printStackTrace(); 
        };
        // The intent is built but never sent
        Intent in = new Intent(decodeString(152, 205, 27728));
        in.putExtra(decodeString(205, 258, 29827), 100);
        System.out.println(decodeString(258, 283, 28384));
        
	}
	/**
	 * inquiring starts true, so with no discovery running the code goes straight to a new search.
	 * If a running discovery is cancelled and cancelDiscovery returns false, it only logs and
	 * leaves the list and receiver untouched.
	 */
	public void startClient(){
		 // init has already shown a toast when the device has no Bluetooth.
		 if (adapter == null) {
			 return;
		 }
		 boolean inquiring = true;
	     // Check to see if a discovery is already occurring
	     if (adapter.isDiscovering() == true) {
	    	 System.out.println(decodeString(283, 312, 19447));
	       
	         inquiring = adapter.cancelDiscovery();
	     }
	     
	
	     if(inquiring != true){
	         System.out.println(decodeString(312, 332, 17603));
	     }else{
	    	System.out.println(decodeString(332, 345, 17374));
	        
	        // The old list is emptied before being replaced, so any caller still holding it sees
	        // no devices rather than stale ones.
	        if(_devices!=null)
	        	_devices.clear();
	        _devices = null;
	        _devices = new ArrayList<BluetoothDevice>();
	        adapter.startDiscovery(); 
	         
	         System.out.println(decodeString(345, 358, 29114));
		     
		     //注册广播接收器
		     System.out.println(decodeString(358, 392, 18604));  
		     // Unregistering the previous receiver keeps repeated searches from stacking
		     // receivers, which would otherwise add each found device once per registration.
		     if(receiver != null){
		    	 AppActivity.getInstance().unregisterReceiver(receiver);  
		     }
	         
	          // The receiver has its own table and decodeString, which shadow the outer ones.
	          // Offsets used inside onReceive therefore index the inner table only.
	          receiver = new BroadcastReceiver() {  
	            
	             private final short[] encodedStrings = { 31521, 31505, 31500, 31490, 31495, 31488, 31490, 31504, 31511, 31537, 31494, 31488, 31494, 31498, 31509, 31494, 31505, 31555, 31500, 31501, 31537, 31494, 31488, 31494, 31498, 31509, 31494, 31554, 31554, 30395, 30388, 30398, 30376, 30389, 30387, 30398, 30452, 30392, 30390, 30383, 30399, 30382, 30389, 30389, 30382, 30386, 30452, 30398, 30399, 30380, 30387, 30393, 30399, 30452, 30395, 30393, 30382, 30387, 30389, 30388, 30452, 30364, 30357, 30351, 30356, 30366, 27195, 27147, 27158, 27160, 27165, 27162, 27160, 27146, 27149, 27179, 27164, 27162, 27164, 27152, 27151, 27164, 27147, 27225, 27158, 27159, 27179, 27164, 27162, 27164, 27152, 27151, 27164, 27225, 27192, 27194, 27181, 27184, 27190, 27191, 27174, 27199, 27190, 27180, 27191, 27197, 27224, 27224, 21028, 21035, 21025, 21047, 21034, 21036, 21025, 21099, 21031, 21033, 21040, 21024, 21041, 21034, 21034, 21041, 21037, 21099, 21025, 21024, 21043, 21036, 21030, 21024, 21099, 21024, 21053, 21041, 21047, 21028, 21099, 20993, 20992, 21011, 21004, 20998, 20992, 21637, 21636, 21655, 21640, 21634, 21636, 21711, 21638, 21636, 21653, 21667, 21646, 21647, 21637, 21682, 21653, 21632, 21653, 21636, 21705, 21704, 21697, 21724, 21697, 29090, 29081, 29080, 29067, 29076, 29086, 29080, 29070, 29149, 29084, 29081, 29081, 29149, 29081, 29080, 29067, 29076, 29086, 29080, 29149, 29071, 29064, 29075, 22335, 22320, 22330, 22316, 22321, 22327, 22330, 22384, 22332, 22322, 22315, 22331, 22314, 22321, 22321, 22314, 22326, 22384, 22330, 22331, 22312, 22327, 22333, 22331, 22384, 22335, 22333, 22314, 22327, 22321, 22320, 22384, 22300, 22289, 22288, 22298, 22273, 22285, 22282, 22303, 22282, 22299, 22273, 22301, 22294, 22303, 22288, 22297, 22299, 22298, 25998, 26046, 26019, 26029, 26024, 26031, 26029, 26047, 26040, 26014, 26025, 26031, 26025, 26021, 26042, 26025, 26046, 26092, 26019, 26018, 26014, 26025, 26031, 26025, 26021, 26042, 26025, 26092, 25997, 25999, 26008, 25989, 25987, 25986, 26003, 25998, 25987, 25986, 25992, 26003, 26015, 26008, 25997, 26008, 25993, 26003, 25999, 25988, 25997, 25986, 25995, 25993, 25992, 26093, 26093};
	            
	             @Override  
	             public void onReceive(Context context, Intent intent) {  
	            	 System.out.println(decodeString(0, 29, 31587));  
	                 String action = intent.getAction();  
 
	                 // For each found device, the device extra is appended to _devices and the
	                 // whole list's names are resent. Native code thus gets the cumulative list
	                 // after every discovery, for example "A", then "A" and "B". The second action
	                 // branch only logs.
	                 if(decodeString(29, 66, 30426).equals(action)){  
	                     System.out.println(decodeString(66, 108, 27257));  
	                     
	                     device = intent.getParcelableExtra(decodeString(108, 145, 21061));
	                     System.out.println(decodeString(145, 169, 21729) + device.getBondState());  
	                      
		        		 device.getBondState();
		        		 if(device!=null){
		        			 System.out.println(decodeString(169, 192, 29181));  
		                	_devices.add(device);
		                }
		        		//获得设备名称
		        		getDeviceNames(_devices);
	                 }else if(decodeString(192, 242, 22366).equals(action)){  
	                     System.out.println(decodeString(242, 297, 26060));
	                 }  
	             }  
	             
	             // Same scheme as the outer decoder: each value is XORed with key and cast to
	             // char.
	             private String decodeString(int start, int end, int key) {
	            	 char decoded[] = new char[end - start];

	            	 for (int i = 0; i < (end - start); i++) {
	            		 int value = encodedStrings[start + i];
	            		 decoded[i] = (char) (value ^ key);
	            	 }
	            	 return new String(decoded);
	             }
	         };  
	    
    	  	 //注册广播器
		     IntentFilter f = new IntentFilter(decodeString(392, 429, 19053)); 
		     AppActivity.getInstance().registerReceiver(receiver, f);
		     f = new IntentFilter(decodeString(429, 480, 22597));
		     AppActivity.getInstance().registerReceiver(receiver, f);
	         System.out.println(decodeString(480, 512, 17858)); 
	     }
	}
	
	/**
	 * Trims surrounding whitespace, then encodes with the platform default charset.
	 * BlueToothService.getInstance must already hold a service, which joinServer creates.
	 */
	public void writeData(String str){
		str = str.trim();
		byte[] buf = str.getBytes();
		BlueToothService.getInstance().write(buf);
	}
	/**
	 * size must be at least 1, because run reads buf[size-1].
	 */
	@Override
	public void readData(final int size, final byte[] buf) {
		// Only the array reference is captured; its contents are read later, on the UI thread.
		// All appends to readDataString happen here on the UI thread, so chunks are joined in the
		// order they were posted.
		AppActivity.getInstance().runOnUiThread(new Runnable() {  
            // Table local to this Runnable; decodeString inside run indexes it, not the class
            // table.
            private final short[] encodedStrings = { -21050, -21016, -21007, -21023, -21040, -21013, -21013, -21008, -21012, -21049, -21016, -21011, -21023, -21014, -21008, -21084, -21002, -21023, -21019, -21024, -21056, -21019, -21008, -21019};

            @Override  
            public void run() {  
            	// Appends the first size bytes of this chunk, decoded with the platform default
            	// charset.
            	readDataString += new String(buf, 0, size);
            	// A message is complete when the last byte of the current chunk is '!'. For
            	// example, chunks "MOVE 3" and " 4!" accumulate to "MOVE 3 4!", and "MOVE 3 4" is
            	// passed to native code.
            	if(buf[size-1] == '!'){//命令结束
            		// Drops the trailing '!' and then trims, so spacing before the terminator is
            		// not forwarded.
            		String str = readDataString.substring(0, readDataString.length()-1).trim();
            		System.out.println(str);
    				NativeCallBacks.onSendInfo(str);
            		Log.d(decodeString(0, 24, -21116), readDataString);
            		// Resetting after dispatch makes the next chunk start a new message.
            		readDataString = "";
            	}
            }  

            private String decodeString(int start, int end, int key) {
            	char decoded[] = new char[end - start];

            	for (int i = 0; i < (end - start); i++) {
            		int value = encodedStrings[start + i];
            		decoded[i] = (char) (value ^ key);
            	}
            	return new String(decoded);
            }
        });
		 
	}
	/**
	 * Starting a search here also rebuilds _devices, which invalidates indexes from an earlier
	 * names list.
	 */
	public void searchServer(){
		//开始搜索服务端
		startClient();
	}
	
	/**
	 * Joins device names in list order, putting a one-character separator between entries but not
	 * before the first. Three devices A, B and C give A, separator, B, separator, C, so position i
	 * on the native side matches index i for joinServer.
	 */
	public void getDeviceNames( List<BluetoothDevice> list ){
		System.out.println(decodeString(99, 117, -20461));
		String names = "";
		for(int i=0; i<list.size(); i++){
			if(names != ""){
				names += decodeString(117, 118, -27488);
			}
			names += list.get(i).getName();
			names.trim();
		}
		this.sendDeviceName(names);
	}
	/**
	 * The lock on this serializes deliveries of name lists to native code, since the receiver can
	 * call this repeatedly.
	 */
	public void sendDeviceName(String names){
    	synchronized(this)  
        {  
    		NativeCallBacks.onSendBluttoothNames(names);
    	} 
    }
    /**
     * _devices.get runs outside the try, so calling before any search (null list) or with an index
     * out of range throws to the caller. Failures while creating the service or connecting are
     * printed and swallowed.
     */
    public void joinServer(int index){
    	 
    	BluetoothDevice dev = _devices.get(index);
    	try{
    		//连接到服务器
    		BlueToothService.createInstance(this);
    		BlueToothService.getInstance().connect(dev);
			
    	}catch(Exception e){
    		e.printStackTrace(); 
    	}
    }
	
	/**
	 * Builds a string of end-start chars; char i is encodedStrings[start+i] XOR key. start is
	 * inclusive and end exclusive, so decodeString(117, 118, k) yields exactly one char.
	 */
	private static String decodeString(int start, int end, int key) {
		char decoded[] = new char[end - start];

		for (int i = 0; i < (end - start); i++) {
			int value = encodedStrings[start + i];
			decoded[i] = (char) (value ^ key);
		}
		return new String(decoded);
	}
}
