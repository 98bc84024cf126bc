/*
 * A read-only log window: showUI sets the title, clears the text and shows the frame, and
 * appendInfo posts each new line onto the Swing event thread. The text area appears only once
 * initUI has put it inside a scroll pane.
 */
package com.talvevo.util;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * 显示工作过程信息的窗口(ConfigKit、CacheFileBuilder、CacheFileViewer使用)
 */
public class InfoViewer extends JFrame {
    JTextArea infoArea = new JTextArea();

    void initUI() {
        infoArea.setEditable(false);
        getContentPane().add(new JScrollPane(infoArea));
    }

    /**
     * 设置标题，清除原有信息并显示窗口
     */
    public void showUI(String title) {
        setTitle(title);
        infoArea.setText("");
        setVisible(true);
    }

    /**
     * 追加一行信息，可在工作线程中调用
     */
    public void appendInfo(final String info) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                infoArea.append(info + "\n");
                // Moving the caret to the end of the document keeps the newest line in view.
                infoArea.setCaretPosition(infoArea.getDocument().getLength());
            }
        });
    }
}
