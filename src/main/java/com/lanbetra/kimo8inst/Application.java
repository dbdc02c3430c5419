/*
 * Builds an SWT window where the user picks a serial port, a file, a destination slot and an erase
 * flag, then starts a background TransferThread to do the transfer. Pressing the transfer button
 * copies those choices into fields and sets the port on the shared Transceiver. It then hands this
 * Application to a new TransferThread, which can read the choices, widgets and transceiver through
 * the getters. Pressing cancel interrupts that thread if it is still alive. process() runs the
 * event loop on the main thread until the shell is closed, and main then always exits with status
 * 0.
 */
package com.lanbetra.kimo8inst;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class Application {
    /**
     * One row of the destination table: name is the text shown in the slot combo, slot is the
     * identifier passed on through getSlotName, and size is the paired value returned by
     * getSlotSize.
     */
    private class SlotInfo {
        public SlotInfo(String n, String s, int z) {
            name = n;
            slot = s;
            size = z;
        }

        public String name;
        public String slot;
        public int    size;
    }

    /**
     * The order matters: the slot combo is filled in this order, so a combo selection index is
     * used directly as an index into this array.
     */
    private SlotInfo slotArray[] = {
        new SlotInfo("MAIN", "main", 32768),
        new SlotInfo("SUB", "sub", 16384),
        new SlotInfo("KNJDRV", "knjdrv", 32768),
        new SlotInfo("MUSIC", "music", 16384),
        new SlotInfo("SCC1", "scc1", 512 * 1024),
        new SlotInfo("SCC2", "scc2", 512 * 1024),
        new SlotInfo("KNJROM", "knjrom", 128 * 1024),
    };

    /**
     * Set on the UI thread each time a transfer starts, and read by the cancel handler to decide
     * what to interrupt.
     */
    private TransferThread transferThread;
    private Transceiver transceiver = new Transceiver();

    /**
     * Created during field initialisation, so the Display belongs to the thread that constructs
     * the Application, which is the same thread that runs the event loop in process().
     */
    private Display display = new Display();
    /**
     * Filled in process() with the input controls and the transfer button; the cancel button,
     * progress widgets and info text are deliberately not in it.
     */
    private List<Control> controlList = new ArrayList<Control>();
    private ProgressBar progressBar;
    private Label progressLabel;
    private Text infoText;
    private Button eraseCheck;
    private Button cancelButton;

    /**
     * Starts empty and is only filled when the transfer button is pressed, so these getters return
     * "" and 0 before then.
     */
    private String filePath = "";
    private String slotName = "";
    private int slotSize;
    private boolean isErase;

    /**
     * The command-line arguments are accepted but not used.
     */
    private Application(String argv[]) {
    }

    public List<Control> getControlList() {
        return controlList;
    }

    public Display getDisplay() {
        return display;
    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public Label getProgressLabel() {
        return progressLabel;
    }

    public Text getInfoText() {
        return infoText;
    }

    public Button getCancelButton() {
        return cancelButton;
    }

    public Button getEraseCheck() {
        return eraseCheck;
    }

    String getFilePath() {
        return filePath;
    }

    String getSlotName() {
        return slotName;
    }

    int getSlotSize() {
        return slotSize;
    }

    boolean getEraseChecked() {
        return isErase;
    }

    Transceiver getTransceiver() {
        return transceiver;
    }

    /**
     * Creates every widget, wires the listeners, then blocks in the event loop, so it returns only
     * after the window is closed and the Display is disposed.
     */
    private void process() {
        Shell shell = new Shell(display, SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX);
        shell.setText("kimo8inst v1.01");
        shell.setLayout(new FormLayout());
        // A minimum width of 400 with 0 height lets the packed height stand but stops the window
        // from getting narrower than 400.
        shell.setMinimumSize(400, 0);

        Group portGroup = new Group(shell, SWT.SHADOW_NONE);
        portGroup.setLayout(new FormLayout());
        portGroup.setText("ポート(&P)");
        FormData portGroupFormData = new FormData();
        portGroupFormData.top = new FormAttachment(0, 8);
        portGroupFormData.left = new FormAttachment(0, 8);
        // Each group is stretched between 8 pixels from the left edge and 8 pixels from the right
        // edge; the groups below attach their top to the group above with an 8-pixel gap.
        portGroupFormData.right = new FormAttachment(100, -8);
        portGroup.setLayoutData(portGroupFormData);

        Combo portCombo = new Combo(portGroup, SWT.READ_ONLY);
        List<String> portList = transceiver.getPortList();
        for (String port : portList) {
            portCombo.add(port);
        }
        // If no free serial port was found, nothing is selected, getText() returns "", and the
        // transfer handler shows the error box instead of starting.
        portCombo.select(0);
        FormData portComboFormData = new FormData();
        portComboFormData.top = new FormAttachment(0, 8);
        portComboFormData.bottom = new FormAttachment(100, -8);
        portComboFormData.left = new FormAttachment(0, 8);
        portComboFormData.right = new FormAttachment(100, -8);
        portCombo.setLayoutData(portComboFormData);

        Group srcGroup = new Group(shell, SWT.SHADOW_NONE);
        srcGroup.setLayout(new FormLayout());
        srcGroup.setText("転送ファイル(&F)");
        FormData srcGroupFormData = new FormData();
        srcGroupFormData.top = new FormAttachment(portGroup, 8);
        srcGroupFormData.left = new FormAttachment(0, 8);
        srcGroupFormData.right = new FormAttachment(100, -8);
        srcGroup.setLayoutData(srcGroupFormData);

        Text fileText = new Text(srcGroup, SWT.BORDER | SWT.SINGLE);
        FormData fileTextFormData = new FormData();
        fileTextFormData.top = new FormAttachment(0, 8);
        fileTextFormData.bottom = new FormAttachment(100, -8);
        fileTextFormData.left = new FormAttachment(0, 8);
        // The -64 right offset leaves a 64-pixel strip for the browse button, which fills it from
        // 8 pixels after the text to 8 pixels from the edge.
        fileTextFormData.right = new FormAttachment(100, -64);
        fileText.setLayoutData(fileTextFormData);

        Button fileButton = new Button(srcGroup, SWT.PUSH);
        fileButton.setText("参照");
        FormData fileButtonFormData = new FormData();
        fileButtonFormData.top = new FormAttachment(0, 8);
        fileButtonFormData.bottom = new FormAttachment(100, -8);
        fileButtonFormData.left = new FormAttachment(fileText, 8);
        fileButtonFormData.right = new FormAttachment(100, -8);
        fileButton.setLayoutData(fileButtonFormData);

        Group dstGroup = new Group(shell, SWT.SHADOW_NONE);
        dstGroup.setLayout(new FormLayout());
        dstGroup.setText("転送先(&D)");
        FormData dstGroupFormData = new FormData();
        dstGroupFormData.top = new FormAttachment(srcGroup, 8);
        dstGroupFormData.left = new FormAttachment(0, 8);
        dstGroupFormData.right = new FormAttachment(100, -8);
        dstGroup.setLayoutData(dstGroupFormData);

        Combo slotCombo = new Combo(dstGroup, SWT.READ_ONLY);
        for (SlotInfo slotInfo : slotArray) {
            slotCombo.add(slotInfo.name);
        }
        slotCombo.select(0);
        FormData slotComboFormData = new FormData();
        slotComboFormData.top = new FormAttachment(0, 8);
        slotComboFormData.left = new FormAttachment(0, 8);
        slotComboFormData.right = new FormAttachment(100, -8);
        slotCombo.setLayoutData(slotComboFormData);

        eraseCheck = new Button(dstGroup, SWT.CHECK);
        eraseCheck.setText("消去(&E)");
        FormData eraseCheckFormData = new FormData();
        eraseCheckFormData.top = new FormAttachment(slotCombo, 8);
        eraseCheckFormData.bottom = new FormAttachment(100, -8);
        eraseCheckFormData.left = new FormAttachment(0, 8);
        eraseCheck.setLayoutData(eraseCheckFormData);

        progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
        FormData progressBarFormData = new FormData();
        progressBarFormData.top = new FormAttachment(dstGroup, 16);
        progressBarFormData.left = new FormAttachment(0, 8);
        progressBarFormData.right = new FormAttachment(100, -8);
        progressBar.setLayoutData(progressBarFormData);

        progressLabel = new Label(shell, SWT.NONE | SWT.CENTER);
        progressLabel.setText("0%");
        FormData progressLabelFormData = new FormData();
        progressLabelFormData.top = new FormAttachment(progressBar, 8);
        // Attaching to 25% and 75% centres the label over the middle half of the window.
        progressLabelFormData.left = new FormAttachment(25, 0);
        progressLabelFormData.right = new FormAttachment(75, 0);
        progressLabel.setLayoutData(progressLabelFormData);

        infoText = new Text(shell, SWT.MULTI | SWT.BORDER | SWT.LEFT | SWT.READ_ONLY);
        infoText.setEditable(false);
        FormData infoTextFormData = new FormData();
        infoTextFormData.top = new FormAttachment(progressLabel, 16);
        // Both edges hang off the progress label, so the text box is a fixed 176 - 16 = 160 pixels
        // tall and does not grow with the window.
        infoTextFormData.bottom = new FormAttachment(progressLabel, 176);
        infoTextFormData.left = new FormAttachment(0, 8);
        infoTextFormData.right = new FormAttachment(100, -8);
        infoText.setLayoutData(infoTextFormData);

        Button transButton = new Button(shell, SWT.PUSH | SWT.CENTER);
        transButton.setText("転送(&T)");
        FormData transButtonFormData = new FormData();
        transButtonFormData.top = new FormAttachment(infoText, 8);
        transButtonFormData.bottom = new FormAttachment(100, -8);
        // The transfer button spans 25% to 50% minus 8 and the cancel button spans 50% plus 8 to
        // 75%, which gives a centred pair with a 16-pixel gap.
        transButtonFormData.left = new FormAttachment(25, 0);
        transButtonFormData.right = new FormAttachment(50, -8);
        transButton.setLayoutData(transButtonFormData);

        cancelButton = new Button(shell, SWT.PUSH | SWT.CENTER);
        cancelButton.setText("キャンセル(&C)");
        // Starts disabled, so cancel cannot be pressed before any transfer exists.
        cancelButton.setEnabled(false);
        FormData cancelButtonFormData = new FormData();
        cancelButtonFormData.top = new FormAttachment(infoText, 8);
        cancelButtonFormData.bottom = new FormAttachment(100, -8);
        cancelButtonFormData.left = new FormAttachment(50, 8);
        cancelButtonFormData.right = new FormAttachment(75, 0);
        cancelButton.setLayoutData(cancelButtonFormData);

        controlList.add(portCombo);
        controlList.add(fileText);
        controlList.add(fileButton);
        controlList.add(slotCombo);
        controlList.add(eraseCheck);
        controlList.add(transButton);

        fileButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(shell, SWT.OPEN);
                // Seeds the dialog with the current path; a cancelled dialog returns null and
                // leaves the field unchanged.
                fileDialog.setFileName(fileText.getText());
                String fileName = fileDialog.open();
                if (fileName != null) {
                    fileText.setText(fileName);
                }
            }
        });

        transButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The path is taken as typed, before the port check, and is not validated here.
                filePath = fileText.getText();
                String portName = portCombo.getText();
                if (!portName.isEmpty()) {
                    transceiver.setPortName(portName);
                    int index = slotCombo.getSelectionIndex();
                    if (index >= 0) {
                        isErase = eraseCheck.getSelection();
                        slotName = slotArray[index].slot;
                        slotSize = slotArray[index].size;
                        // Application.this passes the outer instance and not the listener; each
                        // press creates a new thread and replaces the field with it.
                        transferThread = new TransferThread(Application.this);
                        transferThread.start();
                    }
                } else {
                    MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
                    messageBox.setMessage("有効なシリアルポートが設定されていません");
                    messageBox.open();
                }
            }
        });

        cancelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The field is copied once into a local so that the null check, the isAlive check
                // and interrupt() all act on the same thread object.
                Thread thread = transferThread;
                if (thread != null && thread.isAlive()) {
                    thread.interrupt();
                }
            }
        });

        shell.pack();
        shell.open();

        while (! shell.isDisposed()) {
            // readAndDispatch returns false when the queue is empty, and sleep then parks the
            // thread until the next event.
            if (! display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }

    public static void main(String argv[]) {
        try {
            Application application = new Application(argv);
            application.process();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
        }

        // Terminates the JVM even if a TransferThread is still running, and reports status 0
        // whether or not an exception was caught.
        System.exit(0);
    }
}
