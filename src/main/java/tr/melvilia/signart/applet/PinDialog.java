/*
 * Collects a PIN for one certificate through an undecorated dialog that has a typed field and an
 * on-screen digit keypad, then hands the result to the applet through pinDialogCallback. The
 * constructor builds the components, shows the dialog and starts a daemon timer. OK, Enter, Cancel
 * and the timeout all lead to submitPin, which clears the field, sends "_ok_" with the PIN or
 * "_cancel_" with null, and disposes the dialog. The timer task and submitPin share the submitted
 * and timedOut flags, so a timeout that fires after a submit reports nothing and a timed-out
 * submit reports a cancel. A focus listener keeps the dialog and its owned windows raised while
 * the dialog is visible.
 */
package tr.melvilia.signart.applet;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.cert.CertificateEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import tr.melvilia.signart.shell.wrapper.Certificate;

/**
 * Dialog that lets the user enter the PIN code of the signing certificate.
 *
 */
public final class PinDialog extends JDialog
{
    /**
     * Its subject CN is shown in the header, and its encoded form is what the view button writes
     * to a temporary file.
     */
    private Certificate certificate;
    /**
     * Created in the constructor after the dialog is shown. submitPin cancels it unless it has
     * already fired, and dispose cancels it every time, so cancel can run twice, which
     * java.util.Timer accepts.
     */
    private Timer timeoutTimer;
    /**
     * Supplies the owner frame and receives the result through pinDialogCallback.
     */
    private SignArtApplet applet;
    /**
     * Passed back unchanged to pinDialogCallback, together with requestParams, for both the ok and
     * the cancel outcome.
     */
    private String requestId;
    private Map requestParams;
    /**
     * Set only on a timeout, before submitPin is called. submitPin then reports a cancel and does
     * not cancel the timer that has already fired.
     */
    boolean timedOut = false;
    /** Set by the first submitPin, so a timeout that fires as the user submits reports nothing. */
    private boolean submitted = false;

    /**
     * Loaded in initComponents for the default locale. It is package-visible, and the timeout task
     * also reads it for the title and text of its warning box.
     */
    ResourceBundle bundle;
    private Locale locale;

    // Components
    private JButton backspaceButton;
    private JButton cancelButton;
    private JButton eightButton;
    private JButton fiveButton;
    private JButton fourButton;
    private JLabel titleLabel;
    private JPanel headerPanel;
    private JPanel keypadPanel;
    private JCheckBox shuffleCheckBox;
    private JLabel subjectLabel;
    /**
     * Package-visible. It holds the PIN being typed, and submitPin empties it once the contents
     * have been copied out.
     */
    JPasswordField pinField;
    private JLabel pinLabel;
    private JButton nineButton;
    private JButton oneButton;
    private JButton okButton;
    private JButton sevenButton;
    private JButton sixButton;
    private JButton threeButton;
    private JButton twoButton;
    private JButton zeroButton;
    private JButton viewButton;

    /**
     * Creates the dialog non-modal, owned by the applet's parent frame, shows it at the centre of
     * the screen and then arms the timeout, which is given in seconds. All components exist before
     * show() runs, because initComponents is called first.
     */
    public PinDialog( SignArtApplet ppApplet, boolean modal, Certificate certificate, int timeout, String requestId, Map requestParams )
    {
        super( ppApplet.findParentFrame(), false );

        // This is only a starting size: the pack() call at the end of initComponents resizes the
        // dialog to the preferred size of its layout.
        setSize( 248, 373 );

        this.certificate = certificate;
        this.applet = ppApplet;
        this.requestId = requestId;
        this.requestParams = requestParams;

        initComponents();

        // Runs after initComponents, because subjectLabel is null before that call.
        subjectLabel.setText(certificate.getSubjectCN());

        // Passing null places the dialog at the centre of the screen.
        setLocationRelativeTo( null );

        /* Display the dialog */
        show();

        /* Start Timeout Timer */
        timeoutTimer = new Timer( true );
        // The delay is timeout seconds converted to milliseconds, so 30 gives 30000. The Timer was
        // created as a daemon, so a pending timeout does not keep the JVM running.
        timeoutTimer.schedule( new TimerTask(){
            public void run()
            {
                // The dialog is handled on the event thread, and only if no PIN was submitted.
                EventQueue.invokeLater( new Runnable(){
                    public void run()
                    {
                        if( submitted )
                            return;
                        // The flag has to be set before submitPin runs, because submitPin reads it
                        // to choose the cancel result and to decide whether to cancel the timer.
                        timedOut = true;
                        submitPin( false );
                        // By this point submitPin has already sent the cancel result and disposed
                        // the dialog. The warning box has no parent and blocks this event-thread
                        // task until the user closes it.
                        JOptionPane.showMessageDialog( null, bundle.getString( "dialog_sign_timeout" ), bundle.getString( "applet_warning_title" ), JOptionPane.WARNING_MESSAGE );
                        dispose();
                    }
                });
            }
        }, timeout*1000);

        /* Keep the dialog in front when it loses focus */
        this.addWindowFocusListener( new WindowFocusListener() {
            public void windowLostFocus(WindowEvent e)
            {
                JDialog dialog = PinDialog.this;
                // A hidden or disposed dialog is not brought back.
                if( !dialog.isVisible() )
                    return;

                // Re-shows and raises the dialog whenever it loses focus. Owned windows that
                // already have focus listeners get a FocusRestorer, once, so they are kept in front
                // too. Owned windows with no listeners are left alone.
                dialog.show();
                dialog.toFront();
                Window[] windows = dialog.getOwnedWindows();

                for (Window window : windows) {
                    boolean restored = false;
                    // restored turns true if any listener already on the window is a
                    // FocusRestorer, which stops a second one being added each time the dialog
                    // loses focus.
                    for (WindowFocusListener listener : window.getWindowFocusListeners())
                        restored |= listener instanceof FocusRestorer;
                    if (window.getWindowFocusListeners().length == 0 || restored)
                        continue;
                    window.addWindowFocusListener( new FocusRestorer(this) );
                }
            }

            // Each time the dialog gains focus, keyboard input is sent straight to the PIN field.
            public void windowGainedFocus(WindowEvent e)
            {
                pinField.requestFocusInWindow();
            }
        } );
    }

    /**
     * Creates the components, loads the bundle, wires the listeners and lays out the header and
     * keypad panels with GroupLayout. The constructor must call it before it touches any component
     * field, and the closing pack() sets the final window size.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {//GEN-BEGIN:initComponents
        headerPanel = new JPanel();
        titleLabel = new JLabel();
        subjectLabel = new JLabel();
        viewButton = new JButton();
        keypadPanel = new JPanel();
        pinLabel = new JLabel();
        pinField = new JPasswordField();
        okButton = new JButton();
        cancelButton = new JButton();
        oneButton = new JButton();
        twoButton = new JButton();
        threeButton = new JButton();
        fourButton = new JButton();
        fiveButton = new JButton();
        sixButton = new JButton();
        sevenButton = new JButton();
        eightButton = new JButton();
        nineButton = new JButton();
        zeroButton = new JButton();
        shuffleCheckBox = new JCheckBox();
        backspaceButton = new JButton();

        locale = Locale.getDefault();
        // The texts come from the Bundle resource for the default locale, and getString throws
        // MissingResourceException if a key is absent.
        bundle = ResourceBundle.getBundle("tr/melvilia/signart/applet/Bundle", locale);

        // A close request calls the overridden dispose, which cancels the timer. That path does
        // not go through submitPin, so no callback is sent.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setResizable(false);
        // With no title bar the dialog has no close button of its own. It is ended through OK,
        // Cancel or the timeout.
        setUndecorated(true);
        headerPanel.setBorder(BorderFactory.createEtchedBorder());
        titleLabel.setFont(new Font("Arial", Font.BOLD, 12));
        titleLabel.setText(bundle.getString("dialog_sign_certificate"));

        subjectLabel.setFont(new Font("Arial", Font.PLAIN, 12));

        viewButton.setText(bundle.getString("dialog_sign_view")); // NOI18N
        // Clicking View does not take focus from the PIN field.
        viewButton.setRequestFocusEnabled(false);
        viewButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                // Hands focus back to the PIN field before the certificate file is written and
                // opened.
                pinField.requestFocus();

                /*
                 * Store cert in temporary directory and show it with windows
                 * built in certificate file viewer.
                 */
                final Certificate cert = certificate;
                try
                {
                    // doPrivileged runs the file writing and the process start with this code's
                    // own permissions rather than those of every caller on the stack.
                    AccessController.doPrivileged(new PrivilegedAction()
                    {
                        public Object run()
                        {
                            try
                            {
                                // A temporary .cer file receives the bytes from getEncoded and is
                                // deleted when the JVM exits.
                                File tmpCert = File.createTempFile("cert", ".cer");
                                tmpCert.deleteOnExit();
                                FileOutputStream fos = new FileOutputStream(tmpCert);
                                fos.write( cert.getCertificate().getEncoded() );
                                fos.close();
                                // The viewer is started as a separate process and is not waited
                                // for. The returned file is discarded by the caller.
                                Runtime.getRuntime().exec("rundll32.exe cryptext.dll,CryptExtOpenCER "+tmpCert.getAbsolutePath());
                                return tmpCert;
                            }
                            catch( IOException ioe )
                            {
                                // Write and encoding failures are only printed, and run then
                                // returns null, so the user sees no error.
                                ioe.printStackTrace();
                            }
                            catch( CertificateEncodingException cee )
                            {
                                cee.printStackTrace();
                            }
                            return null;
                        }
                    });
                }
                catch( Exception e )
                {
                    // Catches anything else that doPrivileged or the action throws, and only
                    // prints it.
                    e.printStackTrace();
                }
            }
        });

        // Header row: the title, which can stretch from 110 pixels, sits 18 pixels from a 78 pixel
        // View button, with the subject label below at a fixed width of 192 pixels.
        GroupLayout headerPanelLayout = new GroupLayout(this.headerPanel);
        this.headerPanel.setLayout(headerPanelLayout);
        headerPanelLayout.setHorizontalGroup(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(headerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
                    .add(GroupLayout.TRAILING, headerPanelLayout.createSequentialGroup().
                        add(titleLabel, GroupLayout.DEFAULT_SIZE, 110, Short.MAX_VALUE)
                            .add(18, 18, 18)
                            .add(viewButton, GroupLayout.PREFERRED_SIZE, 78, GroupLayout.PREFERRED_SIZE))
                    .add(subjectLabel, GroupLayout.PREFERRED_SIZE, 192, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
        // Vertically, the title and button share a baseline, the title is 18 pixels tall and the
        // subject label is 23 pixels tall.
        headerPanelLayout.setVerticalGroup(headerPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(headerPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(headerPanelLayout.createParallelGroup(GroupLayout.BASELINE).add(titleLabel, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE).add(viewButton))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(subjectLabel, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

        keypadPanel.setBorder(BorderFactory.createEtchedBorder());

        pinLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        pinLabel.setText(bundle.getString("dialog_sign_pin")); // NOI18N

        pinField.setHorizontalAlignment(SwingConstants.CENTER);
        pinField.setCursor(new Cursor(Cursor.TEXT_CURSOR));
        // Filters what is typed into the field. Enter submits the PIN, and any other character
        // that is not a digit is consumed so it is not inserted. Digits pass through unchanged.
        pinField.addKeyListener(new KeyAdapter()
        {
            public void keyTyped(KeyEvent evt)
            {
                // The key code of a key-typed event is VK_UNDEFINED, so in practice the '\n' check
                // is the one that matches Enter.
                if( evt.getKeyChar() == '\n' || KeyEvent.VK_ENTER == evt.getKeyCode() )
                {
                    submitPin( true );
                }
                else
                if( !Character.isDigit( evt.getKeyChar() ) )
                {
                    if(evt.getKeyChar() == 8) {
                        // backspace
                    }
                    // not a digit, ignore
                    evt.consume();
                }
            }
        });

        okButton.setText(bundle.getString("dialog_sign_ok")); // NOI18N
        okButton.setMargin(new Insets(2, 10, 2, 10));
        // Same path as pressing Enter: the PIN is sent as an "_ok_" result unless the timeout has
        // already fired.
        okButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                 submitPin( true );
            }
        });

        cancelButton.setText(bundle.getString("dialog_sign_cancel")); // NOI18N
        cancelButton.setMargin(new Insets(2, 10, 2, 10));
        // Sends a "_cancel_" result with a null PIN and closes the dialog.
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                 submitPin( false );
            }
        });

        oneButton.setText("1"); // NOI18N
        // A mouse click on a keypad key does not take focus from the PIN field, so the caret stays
        // where the user left it.
        oneButton.setRequestFocusEnabled(false);
        // Every digit key calls the same handler. keyPadClicked types the button's current label,
        // not a fixed digit, so the shuffle can change which digit a key produces.
        oneButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        twoButton.setText("2"); // NOI18N
        twoButton.setRequestFocusEnabled(false);
        twoButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        threeButton.setText("3"); // NOI18N
        threeButton.setRequestFocusEnabled(false);
        threeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        fourButton.setText("4"); // NOI18N
        fourButton.setRequestFocusEnabled(false);
        fourButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        fiveButton.setText("5"); // NOI18N
        fiveButton.setRequestFocusEnabled(false);
        fiveButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        sixButton.setText("6"); // NOI18N
        sixButton.setRequestFocusEnabled(false);
        sixButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        sevenButton.setText("7"); // NOI18N
        sevenButton.setRequestFocusEnabled(false);
        sevenButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        eightButton.setText("8"); // NOI18N
        eightButton.setRequestFocusEnabled(false);
        eightButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        nineButton.setText("9"); // NOI18N
        nineButton.setRequestFocusEnabled(false);
        nineButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        zeroButton.setText("0"); // NOI18N
        zeroButton.setRequestFocusEnabled(false);
        zeroButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        // Read only in keyPadClicked. Ticking it has no effect until the next digit press, which
        // then reshuffles the labels.
        shuffleCheckBox.setText(bundle.getString("dialog_sign_shuffle")); // NOI18N
        shuffleCheckBox.setRequestFocusEnabled(false);

        backspaceButton.setText("<-"); // NOI18N
        backspaceButton.setMargin(new Insets(2, 6, 2, 6));
        backspaceButton.setRequestFocusEnabled(false);
        // Backspace goes through keyPadClicked too, where it is recognised by its identity rather
        // than its label.
        backspaceButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                keyPadClicked( evt );
            }
        });

        // Keypad layout: the label and the field, then rows 1-2-3, 4-5-6 and 7-8-9, then 0 under 8
        // with backspace under 9, then the shuffle box, then OK and Cancel at 80 pixels wide each.
        GroupLayout keypadPanelLayout = new GroupLayout(this.keypadPanel);
        this.keypadPanel.setLayout(keypadPanelLayout);
        keypadPanelLayout.setHorizontalGroup(keypadPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(keypadPanelLayout.createSequentialGroup()
                .add(29, 29, 29)
                .add(keypadPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                    .add(keypadPanelLayout.createSequentialGroup()
                        .add(okButton, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(cancelButton, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE))
                    .add(keypadPanelLayout.createSequentialGroup()
                        .add(15, 15, 15)
                        .add(keypadPanelLayout.createParallelGroup(GroupLayout.LEADING)
                            .add(keypadPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                                .add(GroupLayout.LEADING, pinField)
                                .add(GroupLayout.LEADING, keypadPanelLayout.createSequentialGroup()
                                    .add(oneButton)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(twoButton)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(threeButton)))
                            .add(keypadPanelLayout.createParallelGroup(GroupLayout.TRAILING, false)
                                .add(GroupLayout.LEADING, shuffleCheckBox, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .add(GroupLayout.LEADING, keypadPanelLayout.createSequentialGroup()
                                    .add(fourButton)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(fiveButton)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(sixButton))
                                .add(GroupLayout.LEADING, keypadPanelLayout.createSequentialGroup()
                                    .add(sevenButton)
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(keypadPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                                        .add(GroupLayout.TRAILING, zeroButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .add(GroupLayout.TRAILING, eightButton))
                                    .addPreferredGap(LayoutStyle.RELATED)
                                    .add(keypadPanelLayout.createParallelGroup(GroupLayout.LEADING, false)
                                        .add(backspaceButton, 0, 0, Short.MAX_VALUE)
                                        .add(nineButton))))))
                    .add(pinLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap(31, Short.MAX_VALUE)));
        // Each key is fixed at 25 pixels high, and the rows run top to bottom in the same order as
        // the horizontal grid, with 5 pixels before the shuffle box.
        keypadPanelLayout.setVerticalGroup(keypadPanelLayout.createParallelGroup(GroupLayout.LEADING)
            .add(keypadPanelLayout.createSequentialGroup()
                .addContainerGap()
                .add(pinLabel)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(pinField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(keypadPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(oneButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(threeButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(twoButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(keypadPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(fourButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(fiveButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(sixButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(keypadPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(sevenButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(eightButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(nineButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(keypadPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(zeroButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(backspaceButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .add(5, 5, 5)
                .add(shuffleCheckBox)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(keypadPanelLayout.createParallelGroup(GroupLayout.BASELINE)
                    .add(cancelButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .add(okButton, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE))
                .addContainerGap(27, Short.MAX_VALUE)));
        // The content pane stacks the header above the keypad panel, and the header takes the full
        // width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(headerPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .add(keypadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(headerPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(keypadPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap()));

        pack();
    }//GEN-END:initComponents

    /**
     * Handles every keypad button. Backspace removes the last character of the field, and any
     * other button inserts its label at the caret. If shuffle is ticked, a digit press then
     * reassigns all ten labels. Focus always ends in the PIN field.
     */
    private void keyPadClicked( ActionEvent evt )
    {
        JButton source = ( (JButton)evt.getSource() );
        // treat backspace in a special way
        if ( source.equals(backspaceButton) )
        {
            // Selecting everything and then narrowing the selection to the final character makes
            // replaceSelection delete only that character. For example, "1234" becomes "123"
            // wherever the caret was. On an empty field the range -1..0 is clamped to 0..0 and
            // nothing is removed.
            pinField.selectAll();
            pinField.select( pinField.getSelectionEnd()-1 , pinField.getSelectionEnd() );
            pinField.replaceSelection("");
        }
        else
        {
            // Inserts at the caret, replacing any selected text with the digit.
            pinField.replaceSelection(source.getText());

            if( shuffleCheckBox.isSelected() )
            {
                // re shuffle numbers
                int[] digits = {0,1,2,3,4,5,6,7,8,9};
                // A new Random is created for each press.
                Random rand = new Random();
                // Swaps each position from 9 down to 1 with a random index from 0 to 9. Because
                // the array is only ever permuted by swaps, it still holds each digit exactly
                // once.
                for( int i = digits.length-1; i > 0; i-- )
                {
                    int j = rand.nextInt(10);
                    int temp = digits[i];
                    digits[i] = digits[j];
                    digits[j] = temp;
                }
                // Position k goes to the button that sits in the place of digit k. For example, if
                // digits[1] is 7, the top-left key now shows and types 7. The keys never move;
                // only their labels change.
                zeroButton.setText( Integer.toString( digits[ 0 ] ) );
                oneButton.setText( Integer.toString( digits[ 1 ] ) );
                twoButton.setText( Integer.toString( digits[ 2 ] ) );
                threeButton.setText( Integer.toString( digits[ 3 ] ) );
                fourButton.setText( Integer.toString( digits[ 4 ] ) );
                fiveButton.setText( Integer.toString( digits[ 5 ] ) );
                sixButton.setText( Integer.toString( digits[ 6 ] ) );
                sevenButton.setText( Integer.toString( digits[ 7 ] ) );
                eightButton.setText( Integer.toString( digits[ 8 ] ) );
                nineButton.setText( Integer.toString( digits[ 9 ] ) );
            }

        }

        // Lets typing continue in the field after a mouse click on the keypad.
        pinField.requestFocus();
    }

    /**
     * Ends the dialog. It marks the dialog as submitted, stops the timer if it has not fired,
     * copies the PIN into a String, blanks the char array and the field, reports the result and
     * disposes. It is package-visible and is also called by the timeout task with ok false.
     */
    final void submitPin( boolean ok )
    {
        // Set first, so that a timeout task already queued on the event thread returns without
        // reporting a second time.
        submitted = true;
        // When called on a timeout the timer is left alone, because it has already fired.
        if( !timedOut )
            timeoutTimer.cancel();

        // getPassword returns a fresh array, which is zeroed below. The PIN survives only in
        // strPin, which is what the callback receives.
        char[] pin = pinField.getPassword();
        String strPin = new String( pin );
        // reset
        for( int i = 0; i < pin.length; i++ ) {
            pin[ i ] = '\0';
        }
        // Empties the field so the PIN is not left in the component after the dialog closes.
        pinField.setText( "" );

        // Worked cases: OK gives ok=true and timedOut=false, so "_ok_" is sent with the PIN.
        // Cancel gives ok=false, so "_cancel_" is sent. A timeout sets timedOut=true, so
        // "_cancel_" is sent whatever ok is.
        if( ok && !timedOut )
            applet.pinDialogCallback( "_ok_", strPin, requestId, requestParams );
        else
            applet.pinDialogCallback( "_cancel_", null, requestId, requestParams );

        // dispose also cancels the timer again, so a timeout cannot fire after this point.
        dispose();
    }

    /**
     * Overridden so that every disposal, including a close request under DISPOSE_ON_CLOSE, cancels
     * the timer before the window is released.
     */
    public final void dispose()
    {
        timeoutTimer.cancel();
        super.dispose();
    }
}
