package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public abstract class BaseList
  extends BaseMenuScreen
  implements PageListener
{
  private Platform platform = Platform.getInstance();
  
  private static final String phoneFormat = Platform.getString(20);
  
  public final int getItemHeight(Describable item)
  {
    return ((SearchResult)item).getIconHeight();
  }
  
  public final int getItemWidth(Describable item)
  {
    return ((SearchResult)item).getIconWidth();
  }
  
  public final SearchResult getCurrentItem()
  {
    return (SearchResult)getFocusedItem();
  }
  
  public String getPreviousPageLabel()
  {
    return null;
  }
  
  public String getNextPageLabel()
  {
    return null;
  }
  
  public abstract String getHotkeyLabel();
  
  public boolean showNextPage()
  {
    return false;
  }
  
  public boolean isWalking()
  {
    return false;
  }
  
  public boolean showPreviousPage()
  {
    return false;
  }
  
  public final boolean isPhoneCall()
  {
    if (this.menu.readByte() == 2)
    {
      String link = getLink();
      if ((link != null) && (link.startsWith("tel:"))) {
        return true;
      }
    }
    return false;
  }
  
  public final boolean canModifySearch()
  {
    SearchResult item = (SearchResult)getFocusedItem();
    return (item != null) && (!item.hidden) && (item.resultType != 6) && (!item.isTypeTransit());
  }
  
  private static final String directionsTag = Platform.getString(175);
  private static final String nearbyTag = Platform.getString(356);
  private static final String streetViewTag = Platform.getString(426);
  private final String nextTabTag = Platform.getString(437);
  public final String stateTag = Platform.getString(353);
  public final String homeTag;
  public final String viewTag;
  public final String routeTag;
  public final String modifySearchTag;
  public final String smsTag = Platform.getString(387);
  public final String rootTag = Platform.getString(322);
  public static final String kmlLayerFormat = Platform.getString(220);
  public static final String kmlDefaultFormat = Platform.getString(221);
  public static final String hotkeyTag = Platform.getString(222);
  public static final String placeholderTag = Platform.getString(223);
  public static final String labelFormat = Platform.getString(219);
  public static final String chainTag = Platform.getString(215);
  public static final String phoneButtonTag = Platform.getString(482);
  
  /**
   * Returns the first http or https URL in the text, its host and the text after the URL.
   */
  public static String[] splitUrl(String text)
  {
    String[] parts = new String[3];
    int start = text.indexOf("http://");
    if (start == -1) {
      start = text.indexOf("https://");
    }
    if (start != -1)
    {
      text = text.substring(start);
      int end;
      if (text.indexOf(' ') != -1) {
        end = text.indexOf(' ');
      } else {
        end = text.length();
      }
      parts[0] = text.substring(0, end);
      parts[1] = parts[0].substring(parts[0].indexOf("://") + "://".length());
      if (parts[1].indexOf('/') != -1) {
        parts[1] = parts[1].substring(0, parts[1].indexOf('/'));
      }
      if (end != text.length()) {
        parts[2] = text.substring(end + 1);
      }
    }
    return parts;
  }
  
  public BaseList(SettingsStore store, AppState appState, AppState previousState, Alignment alignment)
  {
    super(store, appState, previousState, alignment);
    homeTag = (!Platform.isTouchMode() ? Platform.getString(326) : Platform.getString(470));
    viewTag = (Platform.isTouchMode() ? Platform.getString(469) : Platform.getString(325));
    routeTag = (!Platform.isTouchMode() ? Platform.getString(328) : Platform.getString(471));
    modifySearchTag = (!Platform.isTouchMode() ? Platform.getString(240) : Platform.getString(468));
  }
  
  public final Pane buildOptions(String title)
  {
    int selection = 0;
    int index = this.menu.position();
    SearchResult item = (SearchResult)this.menu.getElementAt(index);
    SessionCore options = new SessionCore(5);
    String text = item.getText();
    if (item.isTypeTaxi())
    {
      options.addLine(Platform.getString(398), textPaint);
      selection = 1;
    }
    if (StringUtil.isEmpty(text)) {
      selection = -1;
    } else {
      options.addLine(text, label);
    }
    if (item.isPublicTransit()) {
      options.addLine(hotkeyTag, fillPaint);
    }
    if (item.hasExtra()) {
      options.addLine(phoneButtonTag, fillPaint);
    }
    if (item.isMarked()) {
      options.addLine(chainTag, fillPaint);
    }
    options.addLine(title, textPaint);
    return this.layout.createBubble(SessionCore.getLineTexts(options), SessionCore.getLineFonts(options), selection);
  }
  
  public final void loadUrl(HtmlPage page, int method, String url, int type, byte[] data)
  {
    switch (type)
    {
    case 2: 
      SearchResult item = (SearchResult)getFocusedItem();
      CellRecord[] attachments = item.getAttachments();
      for (int i = 0; i < attachments.length; i++) {
        if (attachments[i].serverAddress.equals(url))
        {
          byte[] block = attachments[i].remoteBlock;
          if ((block == null) || (block.length <= 0)) {
            break;
          }
          page.setValue(url, platform.getImageFactory().createImage(block, 0, block.length));
          return;
        }
      }
      // not cached with the result, so fetch it
      CellRecord request = new CellRecord(page, url, type);
      AppState.getInstance().enqueue(request);
      break;
    case 1: 
      this.display.url = url;
    }
  }
  
  public final String getLink()
  {
    Item selected = ((ListContainer)this.focus.getChild()).getSelected();
    if ((selected instanceof LinkLabel)) {
      return ((LinkLabel)selected).url;
    }
    if (!(selected instanceof TextWidget)) {
      return null;
    }
    String text = ((TextWidget)selected).getText();
    SearchResult item = getCurrentItem();
    String phone = item != null ? item.getPhone() : "";
    if ((!phone.equals("")) && (text.indexOf(phone) != -1)) {
      return "tel:" + item.getPhoneDigits();
    }
    if (text.equals(directionsTag))
    {
      // fields are separated by \u0003
      String[] keys = item.getKeys();
      StringBuffer buffer = new StringBuffer();
      buffer.append("dirto:");
      buffer.append(keys[0]);
      buffer.append('\003');
      buffer.append(keys[1]);
      buffer.append('\003');
      String name = item.getText();
      if (!StringUtil.isEmpty(name)) {
        buffer.append(name);
      }
      buffer.append('\003');
      buffer.append(!isWalking() ? "0" : "1");
      buffer.append('\003');
      if (!StringUtil.isEmpty(item.getEncodedId())) {
        buffer.append(item.getEncodedId());
      }
      return buffer.toString();
    }
    if (text.equals(getHotkeyLabel())) {
      return "hotkey:";
    }
    if (text.equals(nearbyTag)) {
      return "nearby:";
    }
    if ((!StringUtil.isEmpty(getNextPageLabel())) && (text.equals(getNextPageLabel())))
    {
      showNextPage();
      return null;
    }
    if ((!StringUtil.isEmpty(getPreviousPageLabel())) && (text.equals(getPreviousPageLabel())))
    {
      showPreviousPage();
      return null;
    }
    if (text.indexOf(this.nextTabTag) != -1)
    {
      if ((this.focus != null) && ((this.focus instanceof HorizontalPicker)))
      {
        HorizontalPicker picker = (HorizontalPicker)this.focus;
        picker.setSelectedIndex((picker.selectedIndex + 1) % picker.getItems().size());
      }
      return null;
    }
    if (text.equals(this.modifySearchTag)) {
      return "modifysearch:" + this.menu.readByte();
    }
    if (text.equals(this.smsTag))
    {
      StringBuffer buffer = new StringBuffer();
      buffer.append("sendsms:");
      buffer.append(item.getPhoneDigits());
      buffer.append("[" + item.getText() + "]");
      return buffer.toString();
    }
    if (text.equals(streetViewTag))
    {
      CellRecord.trackResultType(((SearchResult)getFocusedItem()).resultType);
      StringBuffer buffer = new StringBuffer();
      buffer.append("streetview_panoid:");
      buffer.append(item.getEncodedId());
      buffer.append('\003');
      buffer.append(item.getPoint().toString());
      return buffer.toString();
    }
    if ((item != null) && (item.isTypeBike()) && ((text.indexOf(kmlDefaultFormat) != -1) || (text.indexOf(item.getName()) != -1)))
    {
      Logger.log((short)2, "kml");
      updateState();
      return "kmlload:" + item.getAddress();
    }
    return null;
  }
  
  public void openLink()
  {
    if (this.stateTag.equals(getFocusedText()))
    {
      goNext();
      refreshCurrentItem();
    }
    else
    {
      super.openLink();
    }
  }
  
  public void resetPrimaryState() {}
  
  public void resetSecondaryState()
  {
    SearchResult item = (SearchResult)getFocusedItem();
    // one letter per tab shown, for logging
    StringBuffer tabCodes = new StringBuffer();
    int[] focusIndexes = { -1, -1, -1 };
    int selectedTab = 0;
    if ((this.focus != null) && (this.menu.readByte() == 2))
    {
      selectedTab = ((HorizontalPicker)this.focus).selectedIndex;
      Vector oldPages = ((HorizontalPicker)this.focus).getItems();
      for (int i = 0; i < oldPages.size(); i++)
      {
        Widget oldPage = (Widget)((Controller)oldPages.elementAt(i)).content;
        focusIndexes[i] = oldPage.indexOfChild(oldPage.getSelected());
      }
    }
    TextRenderer tabStyle = StyleFactory.createPlainStyle(false);
    int height = this.layout.screenHeight;
    if (Platform.hasSoftKeys()) {
      height -= this.layout.topMargin;
    }
    HorizontalPicker picker = new HorizontalPicker(CharUtil.getDefault().originX, CharUtil.getDefault().originY, this.layout.screenWidth, height, tabStyle, false);
    if (item.isTypeTaxi()) {
      picker.setOutline(colors);
    }
    Vector pages = new Vector();
    ListContainer details = CharUtil.createList(picker);
    FontFactory fonts = this.platform.getFontFactory();
    TextRenderer plainStyle = StyleFactory.createPlainStyle(false);
    TextRenderer grayStyle = StyleFactory.createGrayStyle(false);
    if (item.isTypeTaxi()) {
      addTextWithPaint(plainStyle, Platform.getString(398), details);
    }
    GridLayout header = GridLayout.create(0, 5);
    Image2 thumbnail = !item.isTypeTaxi() ? null : item.thumbnail;
    int textWidth = getWidthOf(details);
    if (thumbnail != null)
    {
      header.appendChild(new ImageSprite(0, 0, thumbnail));
      textWidth -= thumbnail.getWidth() + 5;
    }
    String title = item.getText();
    addTextToList(fonts.createTextRenderer(2, true, false, -16777216, true), title, header, textWidth);
    details.appendChild(header);
    header.onSizeChanged(textWidth, Integer.MAX_VALUE);
    if (item.isTypeTaxi())
    {
      addTextWithPaint(plainStyle, item.getExtraA() + " " + item.getExtraB(), details);
      addSeparator(details);
    }
    if (!title.equals(item.getPrimaryLabel())) {
      addTextWithPaint(plainStyle, item.getPrimaryLabel(), details);
    }
    if ((!title.equals(item.getSecondaryLabel())) || (!StringUtil.isEmpty(item.getPrimaryLabel()))) {
      addTextWithPaint(plainStyle, item.getSecondaryLabel(), details);
    }
    if (item.isPublicTransit())
    {
      String categoryPath = item.getCategoryPath();
      if (!StringUtil.isEmpty(categoryPath)) {
        addTextWithPaint(plainStyle, categoryPath, details);
      }
      String sourceLabel = item.getSourceLabel();
      if ((!StringUtil.isEmpty(sourceLabel)) && (!title.equals(sourceLabel))) {
        addTextWithPaint(plainStyle, sourceLabel, details);
      }
      addTextWithPaint(grayStyle, hotkeyTag, details);
    }
    if (item.hasExtra()) {
      addTextWithPaint(grayStyle, phoneButtonTag, details);
    }
    if (item.isMarked()) {
      addTextWithPaint(grayStyle, chainTag, details);
    }
    if (item.hasRating()) {
      addTextWithPaint(plainStyle, item.getRatingText(), details);
    }
    Geometry geometry = item.geometry;
    if ((isSelectable()) && (geometry != null)) {
      addActionItemAt(stateTag, details, 4).setColors(-5636096, -5636096);
    }
    Item initialFocus = null;
    if ((item.getPhone() != null) && (item.getPhone().length() > 0)) {
      initialFocus = addActionItemAt(StringUtil.format(phoneFormat, item.getPhone()), details, 4);
    }
    LinkLabel detailLink = null;
    if ((item.isTypeTaxi()) && (!StringUtil.isEmpty(item.getDetailUrl())) && (!StringUtil.isEmpty(item.getActionName()))) {
      detailLink = addLink(item.getActionName(), item.getDetailUrl(), details);
    }
    if ((geometry != null) && (CellRecord.isAllowed())) {
      addActionItemAt(directionsTag, details, 4);
    }
    if ((item.getEncodedId() != null) && (item.getPoint() != null)) {
      addActionItemAt(streetViewTag, details, 4);
    }
    if (geometry != null)
    {
      int geometryType = geometry.getType();
      if (((geometryType == 1) || (geometryType == 4)) && (!item.isTypeWalk())) {
        addActionItemAt(getHotkeyLabel(), details, 4);
      }
      if ((!item.isTypeNone()) && (!item.isTypeTaxi()) && (!item.isPublicTransit())) {
        addActionItemAt(nearbyTag, details, 4);
      }
    }
    if ((item.isTypeBike()) && (!StringUtil.isEmpty(item.getAddress())))
    {
      String layerName = item.getName();
      int rank = item.getRank();
      if (rank != 1)
      {
        String rankText = rank != 0 ? "" + rank : "";
        if (!StringUtil.isEmpty(layerName)) {
          addActionItemAt(StringUtil.format(kmlLayerFormat, layerName, rankText), details, 4);
        } else {
          addActionItemAt(StringUtil.format(kmlDefaultFormat, rankText), details, 4);
        }
      }
    }
    if (((item.isTypeDrive()) || (item.resultType == 2)) && (canModifySearch())) {
      addActionItemAt(modifySearchTag, details, 4).setMask('9', true);
    }
    if (initialFocus == null) {
      if (detailLink == null) {
        initialFocus = CharUtil.findFocusable(details, 0);
      } else {
        initialFocus = detailLink;
      }
    }
    if ((initialFocus != null) && (details.isChildOf(initialFocus))) {
      details.scrollTo(initialFocus);
    }
    if (focusIndexes[0] != -1) {
      details.scrollTo(details.getChild(focusIndexes[0]));
    }
    String firstTabTitle;
    if ((item.isTypeTaxi()) && (item.getPoint() == null))
    {
      tabCodes.append('d');
      firstTabTitle = Platform.getString(56);
    }
    else
    {
      tabCodes.append('a');
      firstTabTitle = Platform.getString(2);
    }
    pages.addElement(new Controller(details, firstTabTitle, tabStyle));
    if (item.needsRefresh())
    {
      ListContainer info;
      if (item.isPublicTransit())
      {
        info = CharUtil.createList(picker);
        String source = item.getSourceCode();
        String category = item.getCategory();
        String target = item.getTargetUrl();
        if ((!StringUtil.isEmpty(source)) || (!StringUtil.isEmpty(category)) || (!StringUtil.isEmpty(target)))
        {
          if (!source.toLowerCase().startsWith("http://"))
          {
            if (source.startsWith("<?xml"))
            {
              HtmlPage page = new HtmlPage(info.getContentWidth(), this, null, info, false);
              try
              {
                int onlyEmptyImage = 0;
                long start = System.currentTimeMillis();
                page.parse(new ByteArrayInputStream(source.getBytes("UTF-8")), "UTF-8");
                Logger.log((short)22, "html", "" + (System.currentTimeMillis() - start));
                if ((page.getChildCount() == 1) && (page.getChild(0) instanceof Widget))
                {
                  Widget widget = (Widget)page.getChild(0);
                  if ((widget.getChildCount() == 1) && ((widget.getChild(0) instanceof ImageSprite)) && (!((ImageSprite)widget.getChild(0)).hasImage())) {
                    onlyEmptyImage = 1;
                  } else {
                    onlyEmptyImage = 0;
                  }
                }
                if (onlyEmptyImage == 0) {
                  info.appendChild(page);
                }
              }
              catch (IOException e)
              {
                Logger.logError("HTML", e);
              }
            }
            else
            {
              addTextWithPaint(textPaint, source, info);
            }
          }
          else
          {
            String[] urlParts = splitUrl(source);
            addLink(urlParts[1], urlParts[0], info);
            if (!StringUtil.isEmpty(urlParts[2])) {
              addTextWithPaint(textPaint, urlParts[2], info);
            }
          }
          if (((!StringUtil.isEmpty(category)) || (!StringUtil.isEmpty(target))) && (info.getChildCount() > 0)) {
            addSeparator(info);
          }
          if (!StringUtil.isEmpty(category)) {
            addTextWithPaint(fillPaint, StringUtil.format(labelFormat, category), info);
          }
          if (!StringUtil.isEmpty(target)) {
            addTextWithPaint(fillPaint, target, info);
          }
        }
        tabCodes.append('k');
      }
      else
      {
        info = CharUtil.createList(picker);
        String address = item.getAddress();
        if (!StringUtil.isEmpty(address)) {
          addLink(SearchResult.stripUrl(address), item.getAddress(), info);
        }
        addLink(item.getDescription(), item.getNote(), info);
        CellRecord[] legs = item.getCells();
        for (int i = 0; i < legs.length; i++)
        {
          CellRecord leg = legs[i];
          Hashtable values = leg.preferences;
          String[] keys = leg.icons;
          for (int j = 0; j < keys.length; j++)
          {
            String key = keys[j];
            String value = (String)values.get(key);
            if (!value.equals(item.getAddress())) {
              if (!value.startsWith("http://"))
              {
                TextRenderer[] styles = { label, textPaint };
                String[] texts = { key + ": ", value };
                Item row = new GridLayoutPanel(4, 0, getWidthOf(info), styles, texts);
                row.flags |= 256;
                info.appendChild(row);
              }
              else
              {
                addLink(key, value, info);
              }
            }
          }
          addLink(leg.versionKey, leg.serverAddress, info);
        }
        tabCodes.append('b');
      }
      if (focusIndexes[1] != -1) {
        info.scrollTo(info.getChild(focusIndexes[1]));
      } else {
        info.selectItem(2);
      }
      pages.addElement(new Controller(info, Platform.getString(56), tabStyle));
    }
    ListContainer reviews;
    if ((!item.hasRating()) && (item.getReviewCount() <= 0))
    {
      reviews = null;
    }
    else
    {
      MessageBuffer ratings = item.proto.getMessage(118);
      reviews = CharUtil.createList(picker);
      int reviewCount = ratings.getInt(4);
      int labelWidth = textPaint.measureWidth(StringUtil.format(Platform.getString(268), new String[] { "8" }));
      if (ratings.hasField(5))
      {
        int maxCount = 0;
        int countWidth = 0;
        for (int star = 4; star >= 0; star--)
        {
          int count = ratings.getIntAt(5, star);
          maxCount = Math.max(maxCount, count);
          countWidth = Math.max(countWidth, textPaint.measureWidth("" + count));
        }
        if (maxCount > 0) {
          for (int star = 4; star >= 0; star--)
          {
            int count = ratings.getIntAt(5, star);
            String label = star != 0 ? StringUtil.format(Platform.getString(268), new String[] { "" + (star + 1) }) : Platform.getString(272);
            int percent = count * 100 / maxCount;
            ProgressBar bar = new ProgressBar(Math.min(240, reviews.getContentWidth()), textPaint, Math.max(1, 1), labelWidth, countWidth, label, "" + count, percent);
            reviews.appendChild(bar);
          }
        }
      }
      if (ratings.hasField(6))
      {
        reviews.appendChild(new Divider(0, 0, 0, true, -1, textPaint.getLineHeight() / 4));
        addText('"' + ratings.getString(6) + '"', reviews);
        reviews.appendChild(new Divider(0, 0, 0, true, -1, textPaint.getLineHeight() / 4));
      }
      if ((reviewCount > 0) && (item.proto.hasField(119)) && (item.getPoint() != null)) {
        addLink(Platform.getString(308) + " (" + reviewCount + ")", "/reviews.html?cid=" + item.getPoint().latitude + ',' + item.getPoint().longitude + ',' + item.getTimestamp(), reviews);
      }
    }
    if (reviews != null)
    {
      pages.addElement(new Controller(reviews, Platform.getString(332), tabStyle));
      tabCodes.append('r');
    }
    picker.setItems(pages);
    picker.setSelectedIndex(selectedTab);
    if (CharUtil.hasMultipleTabs(picker)) {
      for (int i = 0; i < pages.size(); i++)
      {
        ListContainer page = (ListContainer)((Controller)pages.elementAt(i)).content;
        addActionItemAt(this.nextTabTag + " " + '\u00bb', page, 4);
      }
    }
    Logger.log((short)5, "c", tabCodes.toString());
    this.focus = picker;
    this.container = details;
  }
}
