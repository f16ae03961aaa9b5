package ej.net.dns;

import com.fenreren.support.DependencyInjectionHelper;

import ej.bon.Immortals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Connection to a DNS server for a DNS request.
 */
public class DNSConnection implements DNSConstants{
	boolean isPrimaryConnection;//false if it is a secondary DNS server connection, true otherwise
	IDatagramConnection connection;
	byte[] DNSServerIP;
	int DNSServerPort;
	boolean isRunning;
	int DNSRequestIDPtr = 0;

	DNSResolver resolver;

	private static IDatagramConnectionFactory ConnectionFactory = getDatagramConnectionFactory();

	/**
	 * This is the default length to create the reception datagram.
	 */
	public static final int DEFAULT_RECEIVING_DATAGRAM_LENGTH = 1024; 
	
	private static byte[] responseArray;
	
	static int nbTimesHostnameHasBeenCalled = 0;
	


	private static IDatagramConnectionFactory getDatagramConnectionFactory(){
		return (IDatagramConnectionFactory) DependencyInjectionHelper.getImplementation(IDatagramConnectionFactory.class, false);
	}
	
	static{
		final int length = Integer.getInteger("com.fenreren.net.embedded.dns.rw.buffer.size", DEFAULT_RECEIVING_DATAGRAM_LENGTH);
		
		// Allocates memory as immortal.
		Immortals.run(new Runnable() {
			@Override
			public void run() {
				responseArray = new byte[length];
			}
		});
	}

	/**
	 * Creates a connection to the given DNS server; isPrimaryConnection tells whether it is the primary or the secondary server.
	 */
	protected DNSConnection(DNSResolver resolver,byte[] DNSServerIP, int DNSServerPort, boolean isPrimaryConnection){
		this.resolver = resolver;
		this.isPrimaryConnection = isPrimaryConnection;
		this.DNSServerIP = DNSServerIP;
		this.DNSServerPort = DNSServerPort;
		this.isRunning = true;
	}

	/**
	 * Sends a DNS Request to the DNS server and processes the response once it has been received.
	 * Returns the request ID, or -1 if the request datagram could not be built.
	 * ! this method can accept multiple answers and multiple questions in a unique response datagram.
	 */
	protected int dnsRequest(String hostname,int typeOfQuery, int timeout) throws IOException {

		synchronized (responseArray) {

			DatagramPacket datagramSender = buildDatagram(hostname, typeOfQuery);
			if(datagramSender == null)return -1;

			try (IDatagramConnection myConnection = ConnectionFactory.newDatagramConnection()) {
				synchronized(this){
					connection = myConnection;
				}
				myConnection.connect(InetAddress.getByAddress(this.DNSServerIP),this.DNSServerPort);
				myConnection.send(datagramSender);
				
				datagramSender = null; // indicates dgm sent

				DatagramPacket datagramReceiver = new DatagramPacket(responseArray, responseArray.length);
				
				myConnection.setSoTimeout(timeout);
				myConnection.receive(datagramReceiver);
				processDatagram(datagramReceiver);

			}catch (DNSFormatException e) {
				throw new IOException(e);
			}catch(SocketTimeoutException ste){
				throw ste;
			}
			catch(Exception e){
				throw new IOException(e);
			}
		}
		return DNSRequestIDPtr; //returning the DNS request ID is a good way to have a link between request and response.
	}

	/**
	 * Build the datagram that has the DNS data to send to the server.
	 */
	private DatagramPacket buildDatagram(String hostname, int typeOfQuery) throws IOException{
		
		int lengthOfTheDataToSend = computeLengthToSend(hostname);
		byte[] datagramPacketBuff;

		ByteArrayOutputStream bos = new ByteArrayOutputStream(lengthOfTheDataToSend);
		try(DataOutputStream datagramBuff = new DataOutputStream(bos)){

			//writing DNS header
			datagramBuff.writeShort(++DNSRequestIDPtr);//request ID
			if(typeOfQuery == 0 || typeOfQuery == 1)
				datagramBuff.write(0x01);//flags: standard query (A or PTR), recursion desired
			else if(typeOfQuery == 2)
				datagramBuff.write(0x11);//flags: status query, recursion desired
			datagramBuff.write(0x00);//second flags byte
			datagramBuff.writeShort(0x01);//1 question is asked by the resolver
			datagramBuff.writeShort(0x00);//0 answer is given by the resolver
			datagramBuff.writeShort(0x00);//0 authoritative records
			datagramBuff.writeShort(0x00);//0 additional informations
			byte[][] label = splithostname(hostname);

			//writing query
			for(int i = -1 ; ++i < label.length ;){
				datagramBuff.write(label[i].length);//write number of char in label
				datagramBuff.write(label[i]);//writes label string as a byte array
			}
			datagramBuff.write(0x00);//end of string query
			if(typeOfQuery == 0)
				datagramBuff.writeShort(TYPE_A);//type of query : typeA
			else if(typeOfQuery == 1)
				datagramBuff.writeShort(TYPE_PTR);//type of query : typePTR
			datagramBuff.writeShort(CLASS_IN);//class of query : classInet

			datagramPacketBuff = bos.toByteArray();

			return new DatagramPacket(datagramPacketBuff, datagramPacketBuff.length);
		}
	}

	/**
	 * Do not take into account compression by pointers for choosing label length.
	 * Do not take into account multiple answers/questions.
	 */
	private int computeLengthToSend(String hostname){
		int lengthToSend = DNS_HEADER_LENGTH;
		lengthToSend += hostnameLabelsLength(hostname) + hostname.length() + 1;//1 is for final trailing 0x00 
		lengthToSend += 4;//type and class (4 Bytes)
		return lengthToSend;
	}

	/**
	 * Counts the number of dots and adds 1 to know how many labels are present in the hostname.
	 */
	public int hostnameLabelsLength(String hostname){
		int nbDot = 0, i = -1;
		while(++i < hostname.length()){
			if(hostname.charAt(i) == '.' && i < hostname.length() - 1)nbDot++;//a trailing dot starts no label
		}
		return ++nbDot;
	}

	/**
	 * Returns sub labels separated by a dot ('.').
	 */
	public byte[][] splithostname(String hostname){
		String strLabel, lowerCaseHostname = hostname.toLowerCase();
		int i = -1,prevDotIndex = -1,labelsInsertionPtr = -1 , lowerCaseHostnameLength, labelsLength;
		byte[][] labels = new byte[labelsLength = hostnameLabelsLength(hostname)][];
		lowerCaseHostnameLength = lowerCaseHostname.length();

		while(++i < lowerCaseHostnameLength){
			if(lowerCaseHostname .charAt(i)== '.' || i == lowerCaseHostnameLength - 1){

				if(i == lowerCaseHostnameLength - 1 && lowerCaseHostname.charAt(i) != '.')
					i = lowerCaseHostnameLength;
				strLabel = lowerCaseHostname.substring(prevDotIndex + 1,i);
				labels [++labelsInsertionPtr] = strLabel.getBytes();
				prevDotIndex = i;
			}
		}
		return labels;
	}

	/**
	 * Process entries in a DNS Datagram.
	 * If the answer contains an error, this method stops.
	 * ! this method can accept multiple answers and multiple questions in a unique response datagram.
	 */
	protected void processDatagram(DatagramPacket datagramReceiver) throws DNSFormatException{
		int ptr ,ttl,remainingAnswers,remainingQuestions,errorCode;
		byte controlBitsFirstPart,controlBitsSecondPart,b;
		boolean isAuthoritative = false, shouldLoop = true;
		DNSEntry entry = null;
		String hostname,primaryName;
		short requestId,type,recordClass,nbQuestions,nbAnsRRs;

		int datagramReceiverLength = datagramReceiver.getLength();
		DataInputStream datagramBuff = null;
		try{
			if(datagramReceiverLength < DNS_HEADER_LENGTH){
				throw new DNSFormatException("Datagram length is shorter than expected.");
			}
			
			datagramBuff = new DataInputStream(new ByteArrayInputStream(datagramReceiver.getData(), 0, datagramReceiverLength));

			requestId = datagramBuff.readShort(); //storing request ID
			
			//reading control bits :
			controlBitsFirstPart = datagramBuff.readByte();

			if((controlBitsFirstPart & 0x80) != 0x80){
				return; //datagram is a query
			}
			//now we know it is a response

			if((controlBitsFirstPart & 0x04) != 0){//authoritative answer bit
				isAuthoritative = true;
			}
			controlBitsSecondPart = datagramBuff.readByte();
			if((errorCode = (controlBitsSecondPart & 0x0F))!=0){//error is read here
				entry = new DNSEntry(-1, null, 0, requestId, false);
				entry.setErrorCode(errorCode);
				resolver.addDNSEntry(entry);
				return;
			}

			nbQuestions = datagramBuff.readShort();//number of questions
			nbAnsRRs = datagramBuff.readShort();//number of RRs
				
			datagramBuff.readShort();//authoritative RRs
			
			datagramBuff.readShort();// additional RRs
			
			ptr = DNS_HEADER_LENGTH;

			remainingQuestions = nbQuestions;
			while(--remainingQuestions >= 0){//for every question we skip it
				b = datagramBuff.readByte();
				ptr++;

				shouldLoop = true;

				while(shouldLoop){
					if(isPointer(b)){
						datagramBuff.readByte();
						ptr++;
						shouldLoop = false;
					}else if(b == 0){
						shouldLoop = false;
					}else{
						ptr += datagramBuff.skipBytes(b & 0xFF);
						b = datagramBuff.readByte();
						ptr++;
					}
				}
				//skipping the 2+2 bytes of the DNSQuestion
				datagramBuff.readShort();//one skipped
				ptr+=2;//acknowledge the skip
				datagramBuff.readShort();//two skipped
				ptr+=2;//acknowledge the skip
			}

			remainingAnswers = nbAnsRRs;

			while(--remainingAnswers >= 0){

				//first we read hostname
				hostname = getHostnameFromData(datagramReceiver.getData(), ptr, datagramReceiverLength, ptr);
				
				b = datagramBuff.readByte();
				ptr++;
				
				shouldLoop = true;
				while(shouldLoop){
					if(isPointer(b)){
						datagramBuff.readByte();
						ptr++;
						shouldLoop = false;
					}
					else if(b == 0){
						shouldLoop = false;	
					}
					else{
						ptr += datagramBuff.skipBytes(b & 0xFF);
						b = datagramBuff.readByte();
						ptr++;
					}
				}
				
				//Type on 2 bytes
				type = datagramBuff.readShort();
				ptr += 2;
				//Class on 2 bytes
				recordClass = datagramBuff.readShort();
				ptr += 2;
				//TTL on 4 bytes 
				ttl = datagramBuff.readInt();
				
				ptr += 4;
				//RDATA Length on 2 bytes
				short dataLength = datagramBuff.readShort();
				ptr += 2;
				//RDATA of length "dataLength"
				int endOfData = ptr + (dataLength & 0xFFFF);
				
				byte[] ip = null;
				entry = new DNSEntry(type & 0xFFFF, hostname, ttl, requestId,isAuthoritative);
				
				switch (type & 0xFFFF) {

				case TYPE_A:
					if(recordClass == CLASS_IN) {
						int dataLengthInt = dataLength & 0xFFFF;
						if(dataLengthInt == 4){
							ip = new byte[4];
							datagramBuff.read(ip,0,4);
							ptr += 4;
							entry.setIP(ip);
						}else{
							ptr += datagramBuff.skipBytes(dataLengthInt);
						}
					}
					break;
					
				case TYPE_CNAME:
					if(recordClass == CLASS_IN) {
						int dataLengthInt = dataLength & 0xFFFF;
						primaryName = getHostnameFromData(datagramReceiver.getData(), ptr, datagramReceiverLength, ptr);
						entry.setAlias(hostname, primaryName);
						ptr += datagramBuff.skipBytes(dataLengthInt);
					}
					break;

				case TYPE_PTR:
					if(recordClass == CLASS_IN) {
						entry.hostname = getHostnameFromData(datagramReceiver.getData(), ptr, datagramReceiverLength, ptr);
						//the owner name d.c.b.a.in-addr.arpa stands for the IP a.b.c.d
						byte[][] labels = splithostname(hostname);
						ip = new byte[4];
						for(int i = -1 ; ++i < 4 ;) ip[i] = (byte)Integer.parseInt(new String(labels[3 - i]));
						entry.setIP(ip);
					}
					break;
				default:
					break;
				}
				ptr += datagramBuff.skipBytes(endOfData - ptr);//skips the RDATA that the type's case did not read
				resolver.addDNSEntry(entry);
			}
		}catch(IOException ioex){
			throw new DNSFormatException("Datagram is malformed: " + ioex);
		}
	}//end processDatagram

	private String getHostnameFromData(byte[] data, int ptr) throws IOException{
		return getHostnameFromData(data, ptr, data.length, ptr);
	}

	/**
	 * Reads a name from data, within the first end bytes. start is the offset where the
	 * current sequence of labels begins; a compression pointer must refer to an offset before it.
	 */
	private String getHostnameFromData(byte[] data, int ptr, int end, int start) throws IOException{
		int length, ptrToValue;
		byte[] dst;
		StringBuilder sb = new StringBuilder();
		String s;

		if(end > data.length)end = data.length;
		if(ptr < 0 || ptr >= end){
			throw new IOException("Malformed name in DNS datagram.");
		}
		byte b = data[ptr++];
		if(isPointer(b)){
			if(ptr >= end){
				throw new IOException("Malformed name in DNS datagram.");
			}
			byte secondByte = data[ptr];
			ptrToValue = ((b & 0x3F) << 8) | (secondByte & 0xff);
			if(ptrToValue >= start){
				throw new IOException("Malformed name in DNS datagram.");
			}
			return getHostnameFromData(data, ptrToValue, end, ptrToValue);
		}else if(b != 0){//a label of length b follows
			length = b & 0xFF;			
			if(length > end - ptr){
				throw new IOException("Malformed name in DNS datagram.");
			}
			dst = new byte[length];
			//reading the string and copying it in a new byte array
			System.arraycopy(data, ptr, dst, 0, length);
			sb.append(new String(dst));//we read length bytes and appended it to a string
			s = getHostnameFromData(data, ptr+length, end, start);
			if(s.length() == 0)return sb.toString();
			sb.append('.');
			sb.append(s);
			return sb.toString();
		}else{
			return sb.toString();
		}
	}

	private boolean isPointer(byte b){
		return  (b & 0xFF) >= 0xC0;
	}

	/**
	 * Close the connection.
	 */
	public void close(){
		synchronized (this) {
			if(this.connection != null)
				try{connection.close();}catch(Exception e){}			
		}
	}
}
