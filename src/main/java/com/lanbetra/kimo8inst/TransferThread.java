/*
 * Runs on a background thread and writes either a file or all-zero data into a device slot, sent
 * as Intel HEX records over the application's transceiver. It selects the slot by sending its
 * name, then sends one data record per 16-byte block, an extended segment address record at each
 * 64 KiB boundary, and an end-of-file record; each send must be answered with "+". Widget updates
 * from this worker go through Display.asyncExec helpers that skip the work once the display is
 * disposed. Controls are disabled at start and re-enabled when either branch ends.
 */
package com.lanbetra.kimo8inst;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;

// 転送スレッド
class TransferThread extends Thread {
	private Application application;

	public TransferThread(Application application) {
		this.application = application;
	}

	public void run() {
		enableControls(false);
		String filePath = application.getFilePath();
		String slotName = application.getSlotName();
		int slotSize = application.getSlotSize();
		String value;
		// The buffer length fixes the data record size at 16 bytes, so erase records always carry
		// 16 bytes and file records carry at most 16.
		byte[] byteBuffer = new byte[16];
		Transceiver transceiver = application.getTransceiver();
		
		if (application.getEraseChecked()) {
			// 消去
			try { 
				int address = 0;
				int bytes = byteBuffer.length;

				setProgressMaximum(slotSize);

				transceiver.open();

				transceiver.putString(slotName);
				value = transceiver.getString();
				// Any reply other than "+" throws; the catch below shows the message, and finally
				// still closes the transceiver.
				if (!value.equals("+")) {
					throw new RuntimeException(String.format("対応していないスロットです。(%s)", slotName));
				}
				appendText(String.format("消去します…。(%s)", slotName));

				while(address < slotSize) {
					//Data Record
					StringBuffer stringBuffer = new StringBuffer(64);
					// Header is byte count, low 16 bits of the address and type 00. For example,
					// 16 bytes at address 0x10020 give ":10002000".
					stringBuffer.append(String.format(":%02X%04X00", bytes, (address & 0xFFFF)));
					// Data bytes are zero here, so only count and address enter the sum. For 16
					// bytes at 0x0020: 0x10+0x20=0x30, and the two's complement (~0x30+1)&0xFF is
					// 0xD0.
					int checkSum = bytes
							+ ((address >> 8) & 0xFF)
							+ (address & 0xFF);
					for (int i = 0; i < bytes; ++i) {
						stringBuffer.append("00");
					}
					stringBuffer.append(String.format("%02X", (~checkSum + 1) & 0xFF));
					transceiver.putString(stringBuffer.toString());
					value = transceiver.getString();
					if (!value.equals("+")) {
						throw new RuntimeException("転送に失敗しました。");
					}
					address += bytes;

					setProgressSelection(address);

                	//拡張セグメントアドレスコマンド
					if ((address & 0xFFFF) == 0) {
						stringBuffer = new StringBuffer(64);
						stringBuffer.append(":02000002");
						checkSum = 4
							+ (((address >> 4) >> 8) & 0xFF)
							+ ((address >> 4) & 0xFF);
						stringBuffer.append(String.format("%04X", (address >> 4)));
						stringBuffer.append(String.format("%02X", (~checkSum + 1) & 0xFF));
						transceiver.putString(stringBuffer.toString());
						value = transceiver.getString();
						if (!value.equals("+")) {
							throw new RuntimeException("転送に失敗しました。");
						}
					}

					// sleep(0) throws InterruptedException if the thread was interrupted, which is
					// how a cancel leaves the loop between records.
					Thread.sleep(0);		// for Thread.interrupt
				}

				//End of File Record
				transceiver.putString(":00000001FF");
				value = transceiver.getString();
				if (!value.equals("+")) {
					throw new RuntimeException("転送に失敗しました。");
				}
				appendText("消去完了しました。");
			}
			catch (InterruptedException e) {
				appendText("キャンセルされました。");
			}
			catch (Exception e) {
				appendText(e.getMessage());
			}
			finally {
				transceiver.close();
			}
		}
		else {
			// 転送
			File file = new File(filePath);
			// The file length is clamped to the slot size, and the loop below stops once the
			// address reaches this count, so bytes beyond it are not sent.
			int fileSize = (int)file.length();
			if (fileSize > slotSize) {
				fileSize = slotSize;
			}
			int address = 0;
			int bytes;

			setProgressMaximum(fileSize);

			try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file))) {
				transceiver.open();

				transceiver.putString(slotName);
				value = transceiver.getString();
				if (!value.equals("+")) {
					throw new RuntimeException(String.format("対応していないスロットです。(%s)", slotName));
				}
				appendText(String.format("転送します…。(%s -> %s)", FilenameUtils.getName(filePath), slotName));

				// read returns -1 at end of stream, which ends the loop; a short final read yields
				// a shorter last record.
				while((bytes = inputStream.read(byteBuffer, 0, byteBuffer.length)) > 0) {
					//Data Record
					StringBuffer stringBuffer = new StringBuffer(64);
					stringBuffer.append(String.format(":%02X%04X00", bytes, (address & 0xFFFF)));
					int checkSum = bytes
							+ ((address >> 8) & 0xFF)
							+ (address & 0xFF);
					for (int i = 0; i < bytes; ++i) {
						// Bytes are signed, but only the low 8 bits of the sum are used, so the
						// checksum is unaffected; %02X formats a negative Byte as its unsigned
						// value, e.g. -1 as "FF".
						checkSum += byteBuffer[i];
						stringBuffer.append(String.format("%02X", byteBuffer[i]));
					}
					stringBuffer.append(String.format("%02X", (~checkSum + 1) & 0xFF));
					transceiver.putString(stringBuffer.toString());
					value = transceiver.getString();
					if (!value.equals("+")) {
						throw new RuntimeException("転送に失敗しました。");
					}
					address += bytes;

					setProgressSelection(address);

					// Breaking here means no segment record is sent after the last data record,
					// even when the file ends on a 64 KiB boundary.
					if (address >= fileSize) {
						break;
					}

                	//拡張セグメントアドレスコマンド
					if ((address & 0xFFFF) == 0) {
						stringBuffer = new StringBuffer(64);
						stringBuffer.append(":02000002");
						checkSum = 4
							+ (((address >> 4) >> 8) & 0xFF)
							+ ((address >> 4) & 0xFF);
						stringBuffer.append(String.format("%04X", (address >> 4)));
						stringBuffer.append(String.format("%02X", (~checkSum + 1) & 0xFF));
						transceiver.putString(stringBuffer.toString());
						value = transceiver.getString();
						if (!value.equals("+")) {
							throw new RuntimeException("転送に失敗しました。");
						}
					}

					Thread.sleep(0);		// for Thread.interrupt
				}

				//End of File Record
				transceiver.putString(":00000001FF");
				value = transceiver.getString();
				if (!value.equals("+")) {
					throw new RuntimeException("転送に失敗しました。");
				}
				appendText("転送完了しました。");
			}
			catch (InterruptedException e) {
				appendText("キャンセルされました。");
			}
			catch (Exception e) {
				appendText(e.getMessage());
			}
			finally {
				transceiver.close();
			}
		}
		// Reached after success, cancel or failure, since every exception is caught in both
		// branches.
		enableControls(true);
	}

	// コントロール制御
	private void enableControls(boolean enable) {
		Display display = application.getDisplay();
		List<Control> controlList = application.getControlList();
		Button cancelButton = application.getCancelButton();
		// asyncExec queues the update on the UI thread without waiting; the cancel button is
		// always set opposite to the other controls.
		display.asyncExec(new Runnable() {
			public void run() {
				if (display.isDisposed()) {
					return;
				}
				for (Control control : controlList) {
					control.setEnabled(enable);
				}
				cancelButton.setEnabled(!enable);
			}
		});
	}

	// エラーメッセージ表示
	private void errorMessageBox(String message) {
		Display display = application.getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				if (display.isDisposed()) {
					return;
				}
				// The box is parented to whatever shell is active when the queued task runs.
				MessageBox messageBox = new MessageBox(display.getActiveShell(), SWT.ICON_ERROR);
				messageBox.setMessage(message);
				messageBox.open();
			}
		});
	}

	// テキスト追加
	private void appendText(String message) {
		Display display = application.getDisplay();
		Text infoText = application.getInfoText();
		display.asyncExec(new Runnable() {
			public void run() {
				if (display.isDisposed()) {
					return;
				}
				infoText.append(message + "\n");
			}
		});
	}

	// プログレスバー最大値設定
	private void setProgressMaximum(int maximum) {
		Display display = application.getDisplay();
		ProgressBar progressBar = application.getProgressBar();
		display.asyncExec(new Runnable() {
			public void run() {
				if (display.isDisposed()) {
					return;
				}
				progressBar.setMaximum(maximum);
				progressBar.setSelection(0);
			}
		});
	}

	// プログレスバー選択値設定
	private void setProgressSelection(int value) {
		Display display = application.getDisplay();
		ProgressBar progressBar = application.getProgressBar();
		Label progressLabel = application.getProgressLabel();
		display.asyncExec(new Runnable() {
			public void run() {
				if (display.isDisposed()) {
					return;
				}
				progressBar.setSelection(value);
				int maximum = progressBar.getMaximum();
				// Integer percentage of the maximum set earlier, e.g. 8192 of 32768 shows "25%".
				progressLabel.setText(String.format("%d%%", (value * 100 / maximum)));
			}
		});
	}
}
