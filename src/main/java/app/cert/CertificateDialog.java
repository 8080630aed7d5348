/*
 * Shows one X.509 certificate in a dialog with two tabs. The General tab holds an HTML summary
 * from buildSummaryHtml: validity status, extended usages, qualified flag, subject, issuer, dates
 * and policies with links. The Details tab holds a tree that fillDetailTree builds from CertNode
 * user objects, above an HTML pane that valueChanged fills with the selected node's text. The
 * constructor builds and packs every component before it fills either view. The tree's renderer
 * reads the same CertNode objects for tooltips and the critical-extension icon, and
 * hyperlinkUpdate opens policy links in the desktop browser.
 */
package app.cert;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.URL;
import java.security.PublicKey;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeSelectionModel;

/**
 * Certificate viewer.
 */
public final class CertificateDialog extends BaseDialog implements HyperlinkListener, TreeSelectionListener {
    
    /**
     * Summary pane of the General tab; this dialog listens to its hyperlinks, and hovering a link
     * sets this pane's tooltip.
     */
    private HtmlPane generalPane;
    /**
     * Detail tree with single selection; a will-collapse listener stops its root from being
     * collapsed.
     */
    private JTree tree;
    /**
     * Root of the detail tree; fillDetailTree clears it and adds every certificate field under it.
     */
    private DefaultMutableTreeNode rootNode;
    /**
     * Lower half of the Details tab; valueChanged replaces its content on each tree selection.
     */
    private HtmlPane detailPane;

    /**
     * Creates new {@link CertificateDialog}.
     *
     * @param owner              owning <code>Window</code> for the dialog
     * @param windowTitle        dialog window title
     * @param cert               certificate to display
     * @throws CertificateParsingException
     *          if the certificate could not be parsed
     */
    public CertificateDialog(final Window owner, final String windowTitle, final X509Certificate cert)
    throws CertificateParsingException {
        super(owner, true);
        setLocalizedTitle(windowTitle);

        final JTabbedPane tabbedPane = new JTabbedPane();
        tabbedPane.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);

        final JPanel generalTab = new JPanel();
        generalTab.setLayout(new BorderLayout());
        generalTab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tabbedPane.addTab(localizer.getString("Dialog.GeneralTab.title"), null, generalTab, localizer.getString("Dialog.GeneralTab.tip"));

        generalPane = new HtmlPane();
        generalPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        generalPane.addHyperlinkListener(this);

        final JScrollPane generalScroller = new JScrollPane(generalPane);
        // Fixes the General tab's preferred size, because the pane is still empty when pack()
        // runs.
        generalScroller.setPreferredSize(new Dimension(400, 430));
        generalTab.add(generalScroller, BorderLayout.CENTER);

        final JPanel detailTab = new JPanel();
        detailTab.setLayout(new BorderLayout());
        detailTab.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        tabbedPane.addTab(localizer.getString("Dialog.DetailTab.title"), null, detailTab, localizer.getString("Dialog.DetailTab.tip"));

        rootNode = new DefaultMutableTreeNode(localizer.getString("Certificate.root"));
        // Tracking the viewport width makes the tree as wide as its scroller, which never shows a
        // horizontal scrollbar, so long labels must be trimmed by the renderer's paint instead of
        // scrolled.
        tree = new JTree(rootNode) {
            @Override
            public final boolean getScrollableTracksViewportWidth() {
                // always fit the viewport width
                return true;
            }
        };
        tree.setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.addTreeSelectionListener(this);
        // A JTree shows per-row tooltips only once it is registered with the ToolTipManager; the
        // text comes from setToolTipText in the renderer below.
        ToolTipManager.sharedInstance().registerComponent(tree);
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            // Lazily built icons marked with a red asterisk, one for leaves and one for inner
            // nodes, cached for the life of this renderer.
            private ImageIcon criticalLeafIcon;
            private ImageIcon criticalNodeIcon;

            @Override
            public final Component getTreeCellRendererComponent(final JTree tree, final Object value, final boolean sel, final boolean expanded,
            final boolean leaf, final int row, final boolean hasFocus) {
                // Must run first: it sets the label text and resets the default icon, and
                // getIcon() below reads that icon as the base to draw on.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                // The cast holds because every node in this tree is a DefaultMutableTreeNode; root
                // and group headers hold plain Strings, so the result is null for them.
                final CertNode certNode = getCertNode((DefaultMutableTreeNode) value);
                if (certNode != null) {
                    final CertificateExtensions.Extension extension = certNode.extension;
                    if (extension != null) {
                        if (extension.isCritical()) {
                            ImageIcon icon = leaf ? criticalLeafIcon : criticalNodeIcon;
                            if (icon == null) {
                                final Icon curIcon = getIcon();
                                // Copies the current icon into an ARGB image of the same size,
                                // then draws a red "*" over it at (3,13) for leaves or (1,15) for
                                // inner nodes.
                                final BufferedImage bufferedImage = new BufferedImage(curIcon.getIconWidth(), curIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                                final Graphics g = bufferedImage.getGraphics();
                                curIcon.paintIcon(this, g, 0, 0);
                                g.setColor(Color.RED);
                                g.setFont(new Font("Dialog", Font.PLAIN, 12));
                                g.drawString("*", leaf ? 3 : 1, leaf ? 13 : 15);
                                icon = new ImageIcon(bufferedImage);
                                if (leaf) {
                                    criticalLeafIcon = icon;
                                } else {
                                    criticalNodeIcon = icon;
                                }
                            }
                            setIcon(icon);
                        }
                        setToolTipText(MessageFormat.format("{0} ({1}; {2})", extension.getDisplayName(), extension.getOid(),
                                extension.isCritical() ? localizer.getString("Certificate.criticalExtension") : localizer.getString("Certificate.nonCriticalExtension")));
                    } else {
                        // Other fields reuse the label text as their tooltip, for example "title:
                        // value".
                        setToolTipText(certNode.toString());
                    }
                } else {
                    // The renderer is one shared component for all rows, so the tooltip must be
                    // cleared here or a group header would show the previous row's text.
                    setToolTipText(null);
                }

                return this;
            }

            @Override
            public final void paint(final Graphics g) {
                // Shrinks the label so it ends one pixel before the tree's right edge. Example:
                // tree width 300 and cell x 40 give realWidth 259; a wider label is resized to 259
                // before it is painted.
                final Rectangle bounds = getBounds();
                final int realWidth = tree.getWidth() - bounds.x - 1;
                if (realWidth < getWidth()) {
                    setSize(realWidth, getHeight());
                }
                super.paint(g);
            }
        });
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public final void treeWillExpand(final TreeExpansionEvent event) {
                // nop
            }
            @Override
            public final void treeWillCollapse(final TreeExpansionEvent event) throws ExpandVetoException {
                // A path of length 1 is the root itself, so vetoing it keeps the top level always
                // expanded while deeper groups can still collapse.
                if (event.getPath().getPathCount() == 1) {
                    throw new ExpandVetoException(event);
                }
            }
        });

        // The horizontal scrollbar is never shown; it works together with the width tracking
        // above.
        final JScrollPane treeScroller = new JScrollPane(tree, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // Width 0 leaves the width to the tab, which the General tab's 400-pixel scroller sets;
        // only the tree's starting height of 270 is fixed.
        treeScroller.setPreferredSize(new Dimension(0, 270));
        treeScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

        detailPane = new HtmlPane();
        detailPane.setToolTipText(localizer.getString("DetailTab.TreeItemDetails.tip"));

        final JScrollPane detailScroller = new JScrollPane(detailPane);
        detailScroller.setAlignmentX(Component.LEFT_ALIGNMENT);

        // The tree sits above the detail pane; one-touch buttons let the user give either half the
        // full height.
        final JSplitPane detailSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, treeScroller, detailScroller);
        detailSplitter.setBorder(BorderFactory.createEmptyBorder());
        detailSplitter.setOneTouchExpandable(true);
        detailTab.add(detailSplitter, BorderLayout.CENTER);

        // The action command is the enum name, which actionPerformed compares against.
        final JButton okButton = createButton("ButtonPane.Ok", ButtonId.OK.name());
        // Enter activates OK through the default button.
        getRootPane().setDefaultButton(okButton);
        final JPanel buttonPanel = ComponentFactory.createButtonRow(okButton);

        ComponentFactory.bindEscapeToClose(this);

        addPanels(ComponentFactory.createColumn(tabbedPane), buttonPanel);
        // Packing happens before any certificate text is set, so the window size comes from the
        // fixed preferred sizes and not from the content.
        pack();

        final CertificateExtensions certificateExtensions = new CertificateExtensions(cert);
        final CertValidity validity = CertValidity.check(cert);
        // buildSummaryHtml can throw CertificateParsingException; it leaves the constructor after
        // all components already exist.
        generalPane.setText(buildSummaryHtml(cert, validity));
        // Filled last; its final loop expands every row of the finished tree.
        fillDetailTree(cert, certificateExtensions);
    }
    
    /**
     * Builds the General tab's HTML in sections split by <hr>: the status row, then purposes and
     * the qualified flag, then subject, issuer and dates, then policies.
     */
    private String buildSummaryHtml(final X509Certificate cert, final CertValidity certValidity) throws CertificateParsingException {
        final StringBuilder html = new StringBuilder();

        // The status icon is referenced by the URL of the resource named in certValidity, so the
        // HTML pane loads it as an img src.
        final String icon = ComponentFactory.getIconUrl(certValidity.iconName).toString();
        final String title = certValidity.getDisplayName();
        html.append("<html><table>")
                .append("<tr><td><img src=\"").append(icon).append("\"></td><td><nobr><b>").append(title).append("</b></nobr></td></tr>")
                .append("</table>");

        html.append("<hr><nobr><b>").append(localizer.getString("Certificate.purposes")).append(":</b></nobr>&nbsp;");
        final List<String> purposes = CertificateUtil.extendedUsages(cert);
        // With no extended usages, the "none" text follows the label on the same line; otherwise
        // each usage gets its own bullet line.
        if (purposes.size() > 0) {
            for (final String purpose : purposes) {
                html.append("<br>&nbsp;&nbsp;&nbsp;•&nbsp;").append(purpose);
            }
        } else {
            html.append(localizer.getString("Certificate.noPurposes"));
        }
        // The qualified or not-qualified label depends only on whether CertificateUtil finds QC
        // compliance.
        html.append("<br><br><b>").append(CertificateUtil.hasQcCompliance(cert) ? localizer.getString("Certificate.qualified") : localizer.getString("Certificate.notQualified"))
                .append("</b><br>");

        // certificate details
        final DatePatterns dts = DatePatterns.getInstance();
        // The summary uses the date-only pattern; the detail tree uses dateTimePattern for the
        // same two dates.
        final SimpleDateFormat sdf = new SimpleDateFormat(dts.datePattern);
        final String from = sdf.format(cert.getNotBefore());
        final String to = sdf.format(cert.getNotAfter());
        html.append("<hr><table width=\"100%\">")
                .append("<tr><td><nobr><b>").append(localizer.getString("Certificate.subject")).append(":</b></nobr></td><td width=\"100%\">").append(CertificateUtil.subjectCommonName(cert)).append("</td></tr><tr>")
                .append("<td><nobr><b>").append(localizer.getString("Certificate.issuer")).append(":</b></nobr></td><td>").append(CertificateUtil.issuerCommonName(cert)).append("</td></tr><tr>")
                .append("<td colspan=2><b>").append(localizer.getString("Certificate.validFrom")).append("</b> <nobr>").append(from).append("</nobr> <b>").append(localizer.getString("Certificate.validTo")).append("</b> <nobr>").append(to).append("</nobr></td></tr>")
                .append("</table>");

        html.append("<hr><nobr><b>").append(localizer.getString("Certificate.policies")).append(":</b></nobr>&nbsp;");
        final ExtensionCollection extensionCollection = ExtensionCollection.fromExtension(cert);
        // A missing policies extension gives a null collection; both null and empty lead to the
        // noPolicies text.
        final Collection<ExtensionCollection.PolicyInfo> policies = extensionCollection != null ? extensionCollection.getExtensions() : null;
        if (policies != null && policies.size() > 0) {
            for (final ExtensionCollection.PolicyInfo policy : policies) {
                html.append("<br>&nbsp;&nbsp;&nbsp;•&nbsp;");
                final URI policyUri = policy.getUri();
                if (policyUri != null) {
                    // getHost() returns null for an opaque URI such as a URN, so the whole URI
                    // text is shown in the parentheses instead.
                    String host = policyUri.getHost();
                    if (host == null) {
                        host = policyUri.toString();
                    }
                    // The href carries the full URI that hyperlinkUpdate opens; the link text is
                    // the policy id plus the host.
                    html.append("<a href=\"").append(policyUri).append("\">").append(policy.getId()).append(" (").append(host).append(")</a>");
                } else {
                    html.append(policy.getId());
                }
                // The language string, when present, goes on its own line under the policy.
                if (policy.getLanguage() != null) {
                    html.append("<br>").append(policy.getLanguage());
                }
            }
        } else {
            html.append(localizer.getString("Certificate.noPolicies"));
        }

        html.append("</html>");

        return html.toString();
    }

    /**
     * Rebuilds the detail tree with root children in a fixed order: serial, subject, issuer,
     * validity, public key, signature and fingerprints, then only the extension groups that have
     * members.
     */
    private void fillDetailTree(final X509Certificate cert, final CertificateExtensions extensions) {
        // Clears old nodes so that a second call does not append duplicates.
        rootNode.removeAllChildren();

        // Serial Number
        final StringBuilder serialValue = new StringBuilder(cert.getSerialNumber().toString(10))
                .append(" (0x").append(cert.getSerialNumber().toString(16)).append(")");
        // The serial is shown in decimal and hex; for example, 255 becomes "255 (0xff)".
        rootNode.add(new DefaultMutableTreeNode(new CertNode(localizer.getString("Certificate.sn"), serialValue.toString())));

        // Subject
        final DefaultMutableTreeNode subjectNode = new DefaultMutableTreeNode(localizer.getString("Certificate.subject"));
        final String subjectName = CertificateUtil.subjectName(cert);
        final List<String> subjectAttributes = CertificateUtil.subjectAttributes(cert);
        // The title is null, so the label is just the distinguished name, and the detail lists one
        // attribute per line through the <br> join.
        subjectNode.add(new DefaultMutableTreeNode(new CertNode(null, subjectName, StringUtils.join(subjectAttributes, "<br>"))));
        rootNode.add(subjectNode);

        // Issuer
        final DefaultMutableTreeNode issuerNode = new DefaultMutableTreeNode(localizer.getString("Certificate.issuer"));
        final String issuerName = CertificateUtil.issuerName(cert);
        final List<String> issuerAttributes = CertificateUtil.issuerAttributes(cert);
        issuerNode.add(new DefaultMutableTreeNode(new CertNode(null, issuerName, StringUtils.join(issuerAttributes, "<br>"))));
        rootNode.add(issuerNode);

        // Validity
        final DefaultMutableTreeNode validityNode = new DefaultMutableTreeNode(localizer.getString("Certificate.validity"));
        final DatePatterns dts = DatePatterns.getInstance();
        // Full date-time pattern for the two validity nodes.
        final SimpleDateFormat sdf = new SimpleDateFormat(dts.dateTimePattern);
        validityNode.add(new DefaultMutableTreeNode(new CertNode(localizer.getString("Certificate.notBefore"), sdf.format(cert.getNotBefore()))));
        validityNode.add(new DefaultMutableTreeNode(new CertNode(localizer.getString("Certificate.notAfter"), sdf.format(cert.getNotAfter()))));
        rootNode.add(validityNode);

        // Subject public key
        final PublicKey key = cert.getPublicKey();
        final String keyAsHex = StringUtils.toSpacedHex(key.getEncoded());
        final StringBuilder keyValue = new StringBuilder(key.getAlgorithm());
        final int keySize = CertificateUtil.keySize(key);
        // The bit length is appended only when keySize returns a positive number; otherwise the
        // label is just the algorithm name, such as "RSA".
        if (keySize > 0) {
            keyValue.append(" ").append(MessageFormat.format(localizer.getString("Certificate.keyBitLength"), keySize));
        }
        // The label shows the algorithm and size; the detail pane shows the encoded key as spaced
        // hex inside a pre block.
        rootNode.add(new DefaultMutableTreeNode(new CertNode(localizer.getString("Certificate.publicKey"), keyValue.toString(), preBlock(keyAsHex))));

        // signature
        final String signatureAsHex = StringUtils.toSpacedHex(cert.getSignature());
        // Uses the localized name when the signature OID is known to XmlSignatureMethod, and
        // otherwise falls back to the JDK's algorithm name.
        final XmlSignatureMethod signatureMethod = XmlSignatureMethod.fromOid(cert.getSigAlgOID());
        rootNode.add(new DefaultMutableTreeNode(new CertNode(localizer.getString("Certificate.signature"),
                signatureMethod != null ? signatureMethod.localizedName() : cert.getSigAlgName(), preBlock(signatureAsHex))));

        // fingerprint
        final DefaultMutableTreeNode thumbNode = new DefaultMutableTreeNode(localizer.getString("Certificate.digest"));
        // Tries sha1 and then md5; a null digest is skipped, yet the digest group is still added
        // even if it ends up empty.
        for (final String digestName : new String[] {"sha1", "md5"}) {
            final byte[] digest = CertificateUtil.fingerprint(cert, digestName);
            if (digest != null) {
                final String thumbAsHex = toHex(digest);
                // The label reads "sha1: <hex>", and the detail shows the same hex in a monospaced
                // tt element.
                thumbNode.add(new DefaultMutableTreeNode(new CertNode(digestName, thumbAsHex, "<tt>" + thumbAsHex + "</tt>")));
            }
        }
        rootNode.add(thumbNode);

        // additional extensions
        final List<CertificateExtensions.Extension> extensionList = extensions.extensions;
        final List<CertificateExtensions.Extension> v3ExtensionList = new ArrayList<CertificateExtensions.Extension>();
        final List<CertificateExtensions.Extension> microsoftExtensionList = new ArrayList<CertificateExtensions.Extension>();
        final List<CertificateExtensions.Extension> netscapeExtensionList = new ArrayList<CertificateExtensions.Extension>();
        final List<CertificateExtensions.Extension> otherExtensionList = new ArrayList<CertificateExtensions.Extension>();
        // Each extension lands in the first list whose type matches, checked in this order, so one
        // that implements several of these types is listed only once.
        for (final CertificateExtensions.Extension extension : extensionList) {
            if (extension instanceof TypedExtension) {
                v3ExtensionList.add(extension);
            } else if (extension instanceof ProfileExtension) {
                netscapeExtensionList.add(extension);
            } else if (extension instanceof ExtensionSet) {
                microsoftExtensionList.add(extension);
            } else {
                otherExtensionList.add(extension);
            }
        }
        // Empty groups are left out; groups are added in the order v3, microsoft, netscape, other,
        // which is not the order in which they were classified.
        if (!StringUtils.isEmpty(v3ExtensionList)) {
            final DefaultMutableTreeNode v3ExtensionNode = new DefaultMutableTreeNode(localizer.getString("Certificate.v3Extensions"));
            addExtensionNodes(v3ExtensionList, v3ExtensionNode);
            rootNode.add(v3ExtensionNode);
        }
        if (!StringUtils.isEmpty(microsoftExtensionList)) {
            final DefaultMutableTreeNode microsoftExtensionNode = new DefaultMutableTreeNode(localizer.getString("Certificate.microsoftExtensions"));
            addExtensionNodes(microsoftExtensionList, microsoftExtensionNode);
            rootNode.add(microsoftExtensionNode);
        }
        if (!StringUtils.isEmpty(netscapeExtensionList)) {
            final DefaultMutableTreeNode netscapeExtensionNode = new DefaultMutableTreeNode(localizer.getString("Certificate.netscapeExtensions"));
            addExtensionNodes(netscapeExtensionList, netscapeExtensionNode);
            rootNode.add(netscapeExtensionNode);
        }
        if (!StringUtils.isEmpty(otherExtensionList)) {
            final DefaultMutableTreeNode otherExtensionNode = new DefaultMutableTreeNode(localizer.getString("Certificate.otherExtensions"));
            addExtensionNodes(otherExtensionList, otherExtensionNode);
            rootNode.add(otherExtensionNode);
        }

        // expand tree
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
    }

    /**
     * Hex form of a fingerprint, used both as the node's label value and inside its tt detail.
     */
    private static String toHex(final byte[] data) {
        return StringUtils.formatHex(data, false, 1, " ", -1, null);
    }

    /**
     * Wraps text in a pre element so the HTML pane keeps its line breaks and spacing.
     */
    private static String preBlock(final String data) {
        return "<pre>" + data + "</pre>";
    }

    /**
     * Each extension becomes one node, labelled with its display name, whose detail is its
     * toString. A NamedIterable extension also gets one child per named value; that child has a
     * null value, so its label is the name alone.
     */
    private static void addExtensionNodes(final List<CertificateExtensions.Extension> extensions, final DefaultMutableTreeNode parentNode) {
        for (final CertificateExtensions.Extension extension : extensions) {
            final DefaultMutableTreeNode extensionNode = new DefaultMutableTreeNode(new CertNode(extension));
            parentNode.add(extensionNode);
            if (extension instanceof NamedIterable) {
                final NamedIterable flatExtension = (NamedIterable) extension;
                for (final NamedIterable.Named namedValue : flatExtension) {
                    extensionNode.add(new DefaultMutableTreeNode(new CertNode(namedValue.getName(), null, preBlock(namedValue.toString()))));
                }
            }
        }
    }

    /* --- ActionListener --- */

    @Override
    public final void actionPerformed(final ActionEvent ae) {
        // Only the OK command is handled; any other command is ignored.
        final String actionCommand = ae.getActionCommand();

        if (actionCommand.equals(ButtonId.OK.name())) {
            // The dialog is always hidden, but disposed only under DISPOSE_ON_CLOSE; otherwise it
            // stays hidden and can be shown again.
            setVisible(false);
            if (getDefaultCloseOperation() == WindowConstants.DISPOSE_ON_CLOSE) {
                dispose();
            }
        }
    }

    /* --- HyperlinkListener --- */
    
    @Override
    public final void hyperlinkUpdate(final HyperlinkEvent event) {
        // Activation opens the link; entering and leaving a link show and clear its raw href as
        // the pane's tooltip.
        if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            try {
                final URL url = event.getURL();
                // getURL() is null when the href can't become a URL, for example with an unknown
                // scheme; the raw href text is then parsed as a URI. Any failure, including a bad
                // URI or an unsupported Desktop, is shown in an error dialog.
                final URI uri = url != null ? url.toURI() : new URI(event.getDescription());
                Desktop.getDesktop().browse(uri);
            } catch (Exception e) {
                ErrorDialog.showError(this, localizer.getString("Error.unableToOpenUrl"), e);
            }
        } else if (event.getEventType().equals(HyperlinkEvent.EventType.ENTERED)) {
            generalPane.setToolTipText(event.getDescription());
        } else if (event.getEventType().equals(HyperlinkEvent.EventType.EXITED)) {
            generalPane.setToolTipText(null);
        }
    }

    /* --- TreeSelectionListener --- */

    @Override
    public final void valueChanged(final TreeSelectionEvent e) {
        // Cleared first, so selecting a group header or the root leaves the pane empty.
        detailPane.setText(null);
        final DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) e.getPath().getLastPathComponent();
        final CertNode certNode = getCertNode(selectedNode);
        if (certNode != null) {
            // Prefers the HTML detail and falls back to the short value; the serial node, which
            // has no HTML, shows "255 (0xff)".
            detailPane.setText(certNode.html != null ? certNode.html : certNode.value);
        }
    }

    /**
     * Returns the node's CertNode, or null for root and group headers, whose user objects are
     * plain Strings.
     */
    private static CertNode getCertNode(final DefaultMutableTreeNode node) {
        final Object userObject = node.getUserObject();
        if (userObject instanceof CertNode) {
            return (CertNode) userObject;
        }
        return null;
    }

    /**
     * User object of the detail tree nodes.
     */
    static final class CertNode {
        /**
         * Label part of the tree text; value is the short text after it, html is the detail-pane
         * content, and extension is set only by the extension constructor.
         */
        private String title;
        String value;
        String html;
        CertificateExtensions.Extension extension;

        CertNode(final String label, final String value) {
            this(label, value, null);
        }

        CertNode(final String label, final String value, final String html) {
            this.title = label;
            this.value = value;
            this.html = html;
        }

        /**
         * Leaves value null, so toString yields the display name alone, and the renderer reads
         * extension for tooltips and critical icons.
         */
        CertNode(final CertificateExtensions.Extension extension) {
            this.extension = extension;
            title = extension.getDisplayName();
            html = preBlock(extension.toString());
        }

        @Override
        public final String toString() {
            // Example: title "Serial" and value "255 (0xff)" give "Serial: 255 (0xff)"; with a
            // null title only the value is shown, and with both null the result is null.
            if (title != null && value != null) {
                return new StringBuilder(title).append(": ").append(value).toString();
            }
            if (title != null) {
                return title;
            }
            return value;
        }
    }

    /**
     * name() is the action command that ties the OK button to actionPerformed.
     */
    enum ButtonId {
        /**
         * Closes the certificate dialog.
         */
        OK(0);

        ButtonId(final int index) {
        }
    }
}
