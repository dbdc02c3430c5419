/*
 * Wraps an RXTX serial port for line-based ASCII exchange. A caller lists the free serial ports,
 * sets a port name, then calls open(), putString/getString, and finally close(). Library failures
 * are turned into RuntimeExceptions whose message names the port.
 */
package com.lanbetra.kimo8inst;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Transceiver {
    private int          baudRate     = 115200;
    private String       portName     = "";
    /**
     * Taken once when the object is created; getPortList consumes it, so a second call returns an
     * empty list.
     */
    private Enumeration  enumeration  = CommPortIdentifier.getPortIdentifiers();
    private SerialPort   serialPort;
    private PrintWriter  serialWriter;
    private BufferedReader serialReader;

    public Transceiver() {
    }

    public void setPortName(String name) {
        portName = name;
    }

    public String getPortName() {
        return portName;
    }

    public void setBaudRate(int rate) {
        baudRate = rate;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public List<String> getPortList() {
        List<String> portList = new ArrayList<String>();
        while (enumeration.hasMoreElements()) {
            CommPortIdentifier port = (CommPortIdentifier)enumeration.nextElement();
            // Only serial ports that no other program currently owns are offered.
            if (port.getPortType() == CommPortIdentifier.PORT_SERIAL &&
                ! port.isCurrentlyOwned()) {
                portList.add(port.getName());
            }
        }

        return portList;
    }
    
    /**
     * Precondition: setPortName must have been called with a non-empty name.
     */
    public void open() throws IOException, InterruptedException {
        if (portName.isEmpty()) {
            throw new RuntimeException("ポート名が指定されていません。");
        }

        try {
            CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
            // Waits up to 10000 ms to gain ownership of the port, registering under the given
            // owner name.
            serialPort = (SerialPort)portIdentifier.open("kimo8inst", 10000);
            // The 5000 ms receive timeout bounds how long a read waits for data.
            serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
            serialPort.enableReceiveTimeout(5000);
            serialWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(serialPort.getOutputStream(), "US-ASCII")));
            serialReader = new BufferedReader(new InputStreamReader(serialPort.getInputStream(), "US-ASCII"));

            // ポートを開いた後、3秒待機する
            Thread.sleep(3000);
        } catch (UnsupportedCommOperationException e) {
            // The checked port exceptions are rethrown unchecked; IOException and the
            // InterruptedException from the sleep propagate as declared, and in that case the port
            // is already open, so close() is still needed.
            throw new RuntimeException(String.format("パラメータがサポートされていません。(%s)", portName));
        } catch (NoSuchPortException e) {
            throw new RuntimeException(String.format("そのようなポートはありません。(%s)", portName));
        } catch (PortInUseException e) {
            throw new RuntimeException(String.format("ポートが既に使用されています。(%s)", portName));
        }
    }

    /**
     * The null checks let this run after an open() that failed part-way.
     */
    public void close() {
        try {
            if (serialReader != null) serialReader.close();
            if (serialWriter != null) serialWriter.close();
            if (serialPort != null) serialPort.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void putString(String string) {
        // open() must succeed first, or serialWriter is null. println appends the platform line
        // separator, and flush pushes the buffered text to the port at once.
        serialWriter.println(string);
        serialWriter.flush();
    }

    public String getString() throws IOException {
        try {
            // Returns null if the stream ends.
            return serialReader.readLine();
        } catch (Exception e) {
            // Every failure, including a real I/O error, is reported with the same timeout
            // message.
            throw new RuntimeException("タイムアウトしました。");
        }
    }
}
