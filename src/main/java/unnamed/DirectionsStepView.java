package unnamed;

public final class DirectionsStepView extends BaseMenuScreen
{

	private static final String expandLabel;
	private static final String refreshAction = Platform.getString(334);
	private static final String descriptionFormat = Platform.getString(59);
	private static final String headingFormat = Platform.getString(459);
	private static final String nameAndDescriptionFormat = Platform.getString(454);
	private static final String speedLimitFormat = Platform.getString(410);
	private static final String limitFormat = Platform.getString(407);
	private static final String speedAndNameFormat = Platform.getString(411);
	private static final String speedAndTextFormat = Platform.getString(408);
	private static final String nameOnlyFormat = Platform.getString(409);
	private static final String textOnlyFormat = Platform.getString(406);
	private static final String distanceFormat = Platform.getString(53);
	private static final String lengthFormat = Platform.getString(66);
	private static final String nameFormat = Platform.getString(8);
	private static final String emptyText = Platform.getString(333);
	private static final String separatorMiddle = Platform.getString(337);
	private static final String separatorLastBranch = Platform.getString(338);
	private static final String separatorLast = Platform.getString(458);
	private static final String indentText = Platform.getString(335);
	private static final String noRouteStartText = Platform.getString(336);
	private static final String noRouteText = Platform.getString(456);
	private static final String lineEnd = Platform.getString(14);
	private static final String defaultTitle = Platform.getString(77);
	private static final String blankTitle = Platform.getString(500);
	private static final String emptySeparator = Platform.getString(463);
	private static final String startLabelFormat = Platform.getString(401);
	private static final String endLabelFormat = Platform.getString(91);
	private static final String distanceStepFormat = Platform.getString(217);
	private static final String warningFormat = Platform.getString(48);
	private static final String saveLabel = Platform.getString(6);
	private static final String reverseLabel = Platform.getString(179);
	private static final String recalcAction = Platform.getString(227);
	private static final String etaFormat = Platform.getString(453);
	private static final String ellipsisFormat = Platform.getString(1);
	private static final String ascentFormat = Platform.getString(79);
	private static final String combinedFormat = Platform.getString(67);
	private static final String collapseLabel;
	private static final String stepNumberFormat;
	private static final String fallbackFormat;
	private static final String noticesText;
	private static final String noticesLabel;
	private int maxLabelWidth = 0;
	private int shownDelay;
	private boolean needsRefresh = false;
	public TextWidget hotkeyView;
	public WrappedTextItem titleLabel;

    static
    {
        expandLabel = Platform.getString(380);
        collapseLabel = Platform.getString(195);
        stepNumberFormat = Platform.getString(57);
        fallbackFormat = Platform.getString(502);
        noticesText = Platform.getString(361);
        noticesLabel = new StringBuffer().append(CharUtil.toText('\ued3f')).append(" ").append(noticesText).toString();
    }

    public DirectionsStepView(SettingsStore obj, AppState arraytranslator, AppState display1, Alignment billboard1)
    {
        super(obj, arraytranslator, display1, billboard1);
    }

	private static String formatPrimaryName(CellRecord cell)
    {
        String s = TimeFormat.formatGridTime(cell.getProtoChild8());
        if(StringUtil.isEmpty(s) && cell.hasFlag4())
		{
			s = StringUtil.format(nameFormat, TimeFormat.formatDuration(cell.getIntValue4()));
		}
        return s;
    }

    private static String formatSecondaryName(CellRecord cell)
    {
		String s = TimeFormat.formatGridTime(cell.getProtoChild9());
		if(StringUtil.isEmpty(s) && cell.hasFlag4())
		{
			s = StringUtil.format(distanceFormat, TimeFormat.formatDuration(cell.getIntValue4()));
		}
        return s;
    }

    private Bytes getStepPoint(int closureCount)
    {
        return menu.getElementAt(closureCount).getServiceId();
    }
    
    public final void paintFocusedItem(CanvasPainter painter)
    {
        Describable entry = menu.current();
        if (entry != null && menu.readByte() == 1 && entry.getResultType() != 0)
            paintItemFrame(painter, entry);
    }
    
    public final void paintAllItems(CanvasPainter painter)
    {
    }

    public final void resetSecondaryState()
    {
    }

    public final CommandSpec getLeftCommand()
    {
        if(menu.readByte() == 3)
            return Focus.activeCommand;
        else
            return null;
    }

    public final CommandSpec getRightCommand()
    {
        if(Platform.isTouchMode() && !Platform.hasSoftKeys())
        {
            if(hasFocusedItem())
                return Focus.selectedCommand;
            else
                return Focus.defaultCommand;
        } else
        {
            return super.getRightCommand();
        }
    }
    
    public final int getItemOffset(Describable entry)
    {
        return -getItemHeight(entry) / 2;
    }
    
    public final int getItemIndex(Describable entry)
    {
        return getItemWidth(entry) / 3;
    }
    
    public final int getItemHeight(Describable entry)
    {
        return layout.markerHeight(entry.getResultType());
    }

    public final int getItemWidth(Describable entry)
    {
        return layout.markerWidth(entry.getResultType());
    }

    private static void appendNewline(StringBuffer stringbuffer)
    {
        stringbuffer.append("\n");
        stringbuffer.append(lineEnd);
    }

    public static void logAction(String s)
    {
        Logger.log((short)4, "da", s);
    }

    public static void logEvent(String s)
    {
        Logger.log((short)4, "al", s);
    }

    private static void logEventWithValue(String closureName, String j)
    {
        Logger.log((short)4, "v", Logger.join(new String[] {
                "v=" + closureName, "s=" + j
			}));
    }

    public final Pane createEditor()
    {
        String s = ScreenContext.current();
        ScreenContext.set(recalcAction);
        menu.current();
        Pane pane = layout.measure(createStepRow(menu.position(), layout.getContentWidth(), true));
        ScreenContext.set(s);
        return pane;
    }
    
    private boolean hasStepName()
    {
        return ((MapLayer)menu.current()).location != null;
    }
    
    public final Stream getMenu()
    {
        return menu;
    }
    
    private Directions getDirections()
    {
        return (Directions)menu;
    }
    
    private Route getRoute()
    {
        return (Route)menu;
    }
    
    private TransitDirections getTransitDirections()
    {
        return (TransitDirections)menu;
    }

    private boolean isTransitDirections()
    {
        return menu instanceof TransitDirections;
    }

    private boolean isDirections()
    {
        return menu instanceof Directions;
    }

    private boolean hasNotices()
    {
        return ((Route)menu).hasNotices();
    }

    // 0 and 1 add a padding row below the step, 2 adds none
    private int getHeaderState()
    {
        if(Route.isNetworkAvailable())
            if(!hasStepName())
				return 1;
            else
				return 0;
        else
			return 2;
    }

    private int computeMaxLabelWidth()
    {
        int j = 0;
        for(int k = 0; k < menu.size(); k++)
        {
            String s = ((Route)menu).getStepLabel(k, ((Route)menu).cache);
            int i = textPaint.measureWidth(s);
            if(i > j)
                j = i;
        }

        return j;
    }
    
    public final void updateLayout()
    {
        if (menu != null)
        {
            int i = findItemAt(projector.getCenter());
            if (i >= 0)
                goToStep(i, false, false);
            else
                menu.writeByte((byte)0);
        }
    }

    public final void reloadItems()
    {
        if (menu instanceof TransitDirections)
            ((Route)menu).setActiveTrip(-1);
        display.release((PanelHost)menu);
        display.setScreen((BaseMenuScreen)null);
        menu = null;
    }

    private Item wrapWithPadding(Item item, int w, int padding)
    {
        GridLayout grid = GridLayout.create(0);
        grid.appendChild(item);
        WrappedTextItem text;
        if(padding == 0)
			text = new WrappedTextItem(0, 0, w, textPaint, Platform.isTouchMode() ? Platform.getString(465) : Platform.getString(109));
		else
			text = new WrappedTextItem(0, 0, w, StyleFactory.createGrayStyle(false), Platform.getString(428));
        grid.appendChild(text);
        grid.onSizeChanged(w, 2147483647);
        return grid;
    }

    private void appendSeparator(StringBuffer stringbuffer, int i)
    {
        boolean lastIndex = i == menu.size() - 1;
        if(i > 0)
        {
            String s;
            if(lastIndex)
            {
                if(isDirections())
					s = separatorLastBranch;
				else
					s = separatorLast;
            }
			else
			{
				s = separatorMiddle;
			}
            stringbuffer.append(s);
        }
        if(!lastIndex)
        {
            if(stringbuffer.length() <= 0)
            {
                String s;
                if(isDirections())
					s = noRouteStartText;
				else
					s = noRouteText;
                stringbuffer.append(s);
            } else
            {
                stringbuffer.append("   ");
                stringbuffer.append(indentText);
            }
        }
    }
    
    private String getStepDescription(MapLayer routeLayer, boolean flag)
    {
    	int mode = 0;
        CellRecord cell = routeLayer.cell;
        String text = "";
        if(cell != null)
        {

            if(!routeLayer.collapsed)
            {
                if(Platform.getLocale().startsWith("ja") && (routeLayer.isDeparture() || routeLayer.isArrival()))
				{
                	CellRecord cellRecord = routeLayer.cell;
                    StringBuffer buffer = new StringBuffer();
                    if(routeLayer.isDeparture())
                    {
                        buffer.append(cellRecord.getStringValue2());
                        if(!StringUtil.isEmpty(cellRecord.getStringValue11()))
                        {
                            buffer.append('\n');
                            buffer.append(StringUtil.format(descriptionFormat, cellRecord.getStringValue11()));
                        }
                        buffer.append('\n');
                        String s3 = formatSecondaryName(cellRecord);
                        if(StringUtil.isEmpty(s3))
						{
							buffer.append(StringUtil.format(nameOnlyFormat, cellRecord.getStringValue6()));
						}
                        else
						{
							buffer.append(StringUtil.format(speedAndNameFormat, s3, cellRecord.getStringValue6()));
						}
                    } 
                    else if(routeLayer.isArrival())
                    {
                        String s3 = formatPrimaryName(cellRecord);
                        if(StringUtil.isEmpty(s3))
                        {
    						buffer.append(StringUtil.format(textOnlyFormat, cellRecord.getStringValue7()));
                            if(cellRecord.getIntValue3() > 0)
                            {
                                String s4 = DistanceFormat.format(cellRecord.getIntValue3(), getTransitDirections().unitType);
								buffer.append('\n');
								buffer.append(StringUtil.format(lengthFormat, s4));
                            }
                        } 
                        else
                        {
							buffer.append(StringUtil.format(speedAndTextFormat, s3, cellRecord.getStringValue7()));
                        }
                    }
                    text = buffer.toString();
                	
                }
                else
                {
                	CellRecord cellRecord = routeLayer.cell;
                    StringBuffer buffer1 = new StringBuffer();
                    if(routeLayer.isDeparture() || routeLayer.isWaypoint() || routeLayer.isTransfer())
					{
						if(StringUtil.isEmpty(cellRecord.getStringValue6()) || !routeLayer.isDeparture())
						{
							buffer1.append(cellRecord.getStringValue2());
						}
						else
						{
							buffer1.append(StringUtil.format(nameAndDescriptionFormat, cellRecord.getStringValue2(), cellRecord.getStringValue6()));
						}
                        if(!StringUtil.isEmpty(cellRecord.getStringValue11()))
                        {
                            buffer1.append('\n');
							buffer1.append(StringUtil.format(descriptionFormat, cellRecord.getStringValue11()));
                        }
                    }
                    mode = routeLayer.kind;
                    if(mode == 1)
                    {
                    	String s3 = formatSecondaryName(cellRecord);
                        if(!StringUtil.isEmpty(s3))
                        {
                            buffer1.append('\n');
							buffer1.append(StringUtil.format(speedLimitFormat, s3));
                        }
                    } 
                    else if(mode == 2)
                    {
                        String s3 = formatPrimaryName(cellRecord);
                        if(StringUtil.isEmpty(s3))
                        {
                            if(cellRecord.getIntValue3() > 0 && !flag)
                            {
                                String s4 = DistanceFormat.format(cellRecord.getIntValue3(), getTransitDirections().unitType);
								buffer1.append(StringUtil.format(lengthFormat, s4));
                            }
                        } 
                        else
                        {
							buffer1.append(StringUtil.format(limitFormat, s3));
                        }
                        if(buffer1.length() > 0)
                            buffer1.append('\n');
                        buffer1.append(cellRecord.getStringValue7());
                    } 
                    else if(mode == 3)
					{
                        buffer1.append(cellRecord.getStringValue6());
					}
                    else if(mode == 4)
                    {
                        if(routeLayer.isNumbered() && cellRecord.getIntValue3() > 0 && !flag)
                        {
                            buffer1.append(" - ");
                            buffer1.append(DistanceFormat.format(cellRecord.getIntValue3(), getTransitDirections().unitType));
                        }
                    } 
                    else if(!flag)
                    {
                        if(!cellRecord.hasFlag4())
                        {
                            if(cellRecord.getIntValue3() > 0)
                            {
                                buffer1.append('\n');
                                buffer1.append(DistanceFormat.format(cellRecord.getIntValue3(), getTransitDirections().unitType));
                            }
                        } 
                        else
                        {
                            buffer1.append('\n');
                            buffer1.append(TimeFormat.formatDuration(cellRecord.getIntValue4()));
                        }
                    }
                    text = buffer1.toString();
                }
                if(routeLayer.isNumbered() && !flag)
                {
                    text = StringUtil.format(stepNumberFormat, "" + routeLayer.level, text);
                }
            } else
            {
                String s = StringUtil.format(fallbackFormat, cell.getStringValue6());
                if(routeLayer.duration > 0)
                {
                    text = s + '\n' + TimeFormat.formatDuration(routeLayer.duration);
                } else
                {
                    if(routeLayer.distance > 0)
                        s = s + '\n' + DistanceFormat.format(routeLayer.distance, getTransitDirections().unitType);
                    text = s;
                }
            }
        }
        return text;
    }

    public final String getLink()
    {
        String s1 = getFocusedText();
        String s2 = null;
        ActionTarget h2 = (ActionTarget)menu;
        if(h2 != null && h2.getActionName().equals(s1))
			s2 = "hotkey:" + h2.getText();
		else
			s2 = null;
        return s2;
    }

    public final String getLabel()
    {
        if(Platform.isTouchMode())
        {
            return null;
        } else
        {
            StringBuffer stringbuffer = new StringBuffer();
            if(menu.readByte() != 0)
            {
                if(menu.readByte() == 3)
					return null;
                appendSeparator(stringbuffer, menu.position());
            } 
            else
            {
                stringbuffer.append(emptyText);
            }
            appendNewline(stringbuffer);
            return stringbuffer.toString();
        }
    }
    
    // Maps the selected list row back to a step, skipping the header rows and the extra rows of expanded steps
    private int getSelectedStepIndex()
    {
        int adjustedIndex = getFocusedOffset() - (!hasNotices() ? 0 : 1) - (getRoute().loaded ? 0 : 1);
        int i = -1;
        if(adjustedIndex >= 0)
        {
            int j = 0;
            for(j = 0; j < menu.size(); j++)
            {
                MapLayer routeLayer = (MapLayer)getRoute().getElementAt(j);
                if(routeLayer.isTransfer() && routeLayer.level == 1)
                {
                    if(adjustedIndex > 0)
                    {
                        adjustedIndex--;
                        if(!routeLayer.collapsed)
							adjustedIndex--;
                    }

                }
                if(adjustedIndex <= 0)
                    break;
                adjustedIndex--;
            }

            i = j;
        }
        return i;
    }
    
    private String formatStepLabel(MapLayer routeLayer)
    {
        String s;
        CellRecord cell = routeLayer.cell;
        if(cell != null)
        {
            StringBuffer stringbuffer = new StringBuffer();
            if(!routeLayer.usesShortName())
            {
                if(cell.getIntValue3() > 0)
                {
                    int j = getRoute().unitType;
                    stringbuffer.append(StringUtil.format(distanceStepFormat, cell.getStringValue2(), DistanceFormat.format(cell.getIntValue3(), j)));
                }
                else
                {
                    stringbuffer.append(cell.getStringValue2());
                }
            } else
            {
                stringbuffer.append(cell.getStringValue6());
            }
            s = stringbuffer.toString();
        } else
        {
            s = "";
        }
        return s;
    }
    
    private String getTitle()
    {
        if(menu instanceof TransitDirections)
        {
            TransitDirections entry = getTransitDirections();
            String s2 = headingFormat;
            String s3;
            if(!StringUtil.isEmpty(entry.label))
			{
				s3 = entry.label + " ";
			}
            else
			{
				s3 = emptySeparator;
			}
            return StringUtil.format(s2, s3, "" + (getTransitDirections().selectedTrip + 1)).trim();
        }
		else
		if(menu instanceof WalkingDirections)
        {
			WalkingDirections location = (WalkingDirections) menu;
            if (!StringUtil.isEmpty(location.label))
				return location.label;
            else
				return blankTitle;
        }
		else
        {
            Directions directions = getDirections();
            if(!StringUtil.isEmpty(directions.label))
				return directions.label;
            else
				return defaultTitle;
        }
    }

    public final boolean hasExtraRows()
    {
        if(menu != null && hotkeyView != null)
        {
            ActionTarget h1 = (ActionTarget)menu;
            if(!h1.getActionName().equals(hotkeyView.getText()) || !getTitle().equals(titleLabel.text))
            {
                hotkeyView.setText(h1.getActionName());
                titleLabel.setText(getTitle());
            }
        }
        if(!needsRefresh)
        {
            if(menu instanceof Directions && getDirections().getDelay() != shownDelay)
                return true;
            else
                return false;
        } else
        {
            needsRefresh = false;
            return true;
        }
    }

    private Item createStepRow(int index, int width, boolean selected)
    {
        if(menu instanceof TransitDirections)
        {
            TransitDirections entry = getTransitDirections();
            MapLayer routeLayer = (MapLayer)entry.getElementAt(index);
            String instructionText = getTransitDirections().getLabel(index, getTransitDirections().cache, selected);
            int k = maxLabelWidth + 1;
            GridLayout box = GridLayout.create(0, 4);
            GridLayout box1 = GridLayout.create(1, 4);
            boolean hasWarning = false;
            WrappedTextItem wrappedtextitem = new WrappedTextItem(0, 2, k, textPaint, instructionText);
            wrappedtextitem.align = 2;
            box.appendChild(wrappedtextitem);
            int k1 = (width - 16) - k;
            String warningText;
            if(routeLayer.isDeparture() && routeLayer.cell.protoData.hasField(17))
            {
                warningText = CharUtil.toText('\ued3f') + " ";
                MessageBuffer messages = entry.getNotice(routeLayer.cell.protoData.getIntAt(17, 0));
                hasWarning = true;
                if(!messages.hasField(1))
					warningText += messages.getString(2);
				else
					warningText += messages.getString(1);
                TextRenderer renderer = Platform.fitRenderer(StyleFactory.createPlainStyle(false), warningText, 1, 1);
                WrappedTextItem wrappedtextitem1 = new WrappedTextItem(0, 1, k1, renderer, warningText, true);
                wrappedtextitem1.color = 0xffaa0000;
                box1.appendChild(wrappedtextitem1);
            }
            warningText = getStepDescription(routeLayer, false);
            WrappedTextItem wrappedtextitem2 = new WrappedTextItem(0, 1, k1, textPaint, warningText);
            int headerState = 2;
            if(selected)
            {
                int j2 = layout.getVisibleHeight() / textPaint.getHeight2();
                headerState = getHeaderState();
                if(headerState != 2)
					j2--;
				if(hasWarning)
					j2--;
				wrappedtextitem2.setMaxLines(j2);
            }
            wrappedtextitem2.setMinHeight(wrappedtextitem2.getPreferredHeight());
            if(routeLayer.isArrival())
				wrappedtextitem2.color = 0xff8c8c8c;
			else
                wrappedtextitem2.color = 0xff2a4568;
            box1.appendChild(wrappedtextitem2);
            box.appendChild(box1);
            if(headerState != 2)
            {
                return wrapWithPadding(box, width, headerState);
            } else
            {
                return box;
            }
        } else
        {
            MapLayer routeLayer = (MapLayer)menu.getElementAt(index);
            String selectionMarker = getRoute().getStepLabel(index, getRoute().cache);
            int k1 = width - 12;
            WrappedTextItem wrappedtextitem3 = new WrappedTextItem(0, 0, k1, textPaint, selectionMarker + " " + formatStepLabel(routeLayer));
            int headerState = 2;
            if(selected)
            {
                int j2 = layout.getVisibleHeight() / textPaint.getHeight2();
                headerState = getHeaderState();
                if(headerState != 2)
                    j2--;
                wrappedtextitem3.setMaxLines(j2);
            }
            wrappedtextitem3.setMinHeight(wrappedtextitem3.getPreferredHeight());
            wrappedtextitem3.color = 0xff2a4568;
            if(headerState != 2)
            {
                return wrapWithPadding(wrappedtextitem3, k1, headerState);
            } else
            {
                return wrappedtextitem3;
            }
        }
    }

    /** Builds the step list (state 3, as goHome sets it). */
    public final void resetPrimaryState()
    {
        maxLabelWidth = computeMaxLabelWidth();
        focus = CharUtil.getDefault().createPane(false, true);
        this.container = (ListContainer)focus.getChild();
        Route route = (Route)menu;
        titleLabel = addTextWithPaint(StyleFactory.createBoldStyle(), getTitle(), this.container);
        addText(StringUtil.format(startLabelFormat, DirectionsWizard.toDisplayString(route.origin)), this.container);
        addText(StringUtil.format(endLabelFormat, DirectionsWizard.toDisplayString(route.destination)), this.container);
        ListContainer listcontainer = this.container;
        if(!isTransitDirections())
        {
            Route trackRoute = getRoute();
            String s = null;
            if(trackRoute.hasCurrentTripDistance())
            {
                String s3 = DistanceFormat.format(trackRoute.getCurrentTripDistance(), trackRoute.unitType);
                s = StringUtil.format(lengthFormat, s3);
            }
            String s2 = null;
            if(trackRoute.hasCurrentTripTime())
				s2 = StringUtil.format(ascentFormat, TimeFormat.formatDuration(trackRoute.getCurrentTripTime()));
			if(s != null)
			{
			    if(s2 != null)
					addText(StringUtil.format(combinedFormat, s, s2), listcontainer);
			    else
					addText(s, listcontainer);
			} 
			else
			if(s2 != null)
				addText(s2, listcontainer);
            if(trackRoute.hasCurrentTripTime() && isDirections())
            {
                shownDelay = getDirections().getDelay();
                if(shownDelay != -1)
                {
                    if(shownDelay >= 60)
                    {
                        int i = shownDelay + trackRoute.getCurrentTripTime();
						addText(StringUtil.format(etaFormat, TimeFormat.formatDuration(i)), listcontainer);
                    }
                } else
                {
                    addText(StringUtil.format(etaFormat, StringUtil.format(ellipsisFormat, "...")), listcontainer);
                }
            }
        } else
        {
            TransitDirections entry = getTransitDirections();
            addText(entry.buildDescription(), listcontainer);
            MessageBuffer warnings = entry.askedTime;
            if(warnings != null && TimeFormat.isDifferentDay(warnings))
				addTextWithPaint(StyleFactory.createBoldStyle(), StringUtil.format(warningFormat, TimeFormat.formatGridMonthDay(warnings)), listcontainer);
        }
        if(hasNotices())
        {
            TextRenderer renderer = Platform.fitRenderer(StyleFactory.createPlainStyle(true), noticesLabel, 1, 1);
            String s1 = noticesLabel;
            TextWidget marker = BaseMenuScreen.addCheckOption(this.container, s1, false, renderer, CharUtil.getDefault().sheet);
            marker.filled = true;
            marker.setColors(0xffaa0000, 0xffaa0000);
            marker.setLeftPadding(4);
        }
        if(!getRoute().loaded)
        {
            TextWidget marker = addActionItem(refreshAction, this.container);
            marker.setColors(0xffaa0000, 0xffaa0000);
            marker.setLeftPadding(4);
        }
        ListContainer listcontainer1 = this.container;
        int i = maxLabelWidth + 8;
        for(int j = 0; j < this.menu.size(); j++)
        {
            MapLayer routeLayer = (MapLayer)this.menu.getElementAt(j);
            if(j != 0)
                this.menu.getElementAt(j - 1);
            if(routeLayer.level != 1 || !(this.menu instanceof TransitDirections))
            	addComponent(createStepRow(j, BaseMenuScreen.getWidthOf(listcontainer1), false), listcontainer1);
            else
            {
                // render the collapsed row first, then restore the previous state
                boolean flag = routeLayer.collapsed;
                routeLayer.collapse();
                addComponent(createStepRow(j, BaseMenuScreen.getWidthOf(listcontainer1), false), listcontainer1);
                if(!flag)
                    routeLayer.expand();
                if(!routeLayer.collapsed)
                {
                    addActionItemAt(collapseLabel, listcontainer1, i);
                    addComponent(createStepRow(j, BaseMenuScreen.getWidthOf(listcontainer1), false), listcontainer1);
                } else
                {
                    addActionItemAt(expandLabel, listcontainer1, i);
                }
            }
        }

        if(!route.isInteractive())
        {
            addActionItem(saveLabel, this.container);
        }
        addActionItem(reverseLabel, this.container);
        hotkeyView = addActionItem(((ActionTarget)menu).getActionName(), this.container);
        this.container.updateBounds();
        this.container.updateBounds();
    }

    public final void setMenu(Stream menu)
    {
        this.menu = menu;
        if(menu != null)
        {
			display.setScreen(this);
			refreshCurrentItem();
			resetState();
			maxLabelWidth = computeMaxLabelWidth();
			TileGrid marks[] = null;
			if(isTransitDirections())
			{
			    TransitDirections entry = getTransitDirections();
			    if(entry != null)
			    {
			        int i = entry.size();
			        marks = new TileGrid[Math.max(i - 1, 0)];
			        for(int j = 0; j < i - 1; j++)
			        {
			            marks[j] = new Alignment(entry, Alignment.styleOf(((MapLayer) entry.getElementAt(j)).cell), j, j + 1);
			            ((Alignment)marks[j]).label = Alignment.labelOf(((MapLayer) entry.getElementAt(j)).cell);
			        }
			
			    }
			} else if(!(menu instanceof WalkingDirections))
			{
			    Directions directions = (Directions)menu;
			    marks = new TileGrid[1];
			    marks[0] = new CellRecord(directions);
			} else
			{
			    WalkingDirections location = (WalkingDirections)menu;
			    CellRecord signature = new CellRecord(location);
			    
			    signature.type = 1;
			    signature.color = -1475408113;
			    CellRecord mark = signature;
			    marks = new TileGrid[1];
			    marks[0] = mark;
			}
			listener.setItems(marks);
			if(((Route)menu).savedPosition == -1)
				goHome();
        }

    }

    public final void openLink()
    {
        String s = getFocusedText();
        if(refreshAction.equals(s))
        {
            logEventWithValue("m", "#");
            goNext();
            refreshCurrentItem();
        } else
        if(expandLabel.equals(s))
        {
            int i = getSelectedStepIndex();
            getTransitDirections().expandStep(i);
            int j = getFocusedOffset();
            needsRefresh = true;
            refreshCurrentItem();
            container.scrollTo(CharUtil.itemAt(container, j));
        } else
        if(collapseLabel.equals(s))
        {
            int i = getSelectedStepIndex();
            getTransitDirections().collapseStep(i);
            needsRefresh = true;
            int k = getFocusedOffset();
            refreshCurrentItem();
            container.scrollTo(CharUtil.itemAt(container, k));
        } else
        if(saveLabel.equals(s))
        {
            logAction("av");
            display.saveRoute((Route)menu);
        } else
        if(noticesLabel.equals(s))
        {
            logEvent("va");
            display.shareRoute((Route)menu);
        } else
        if(reverseLabel.equals(s))
        {
            logAction("r");
            Route current = (Route)menu;
            // same request with start and end swapped
            CanvasPainter request = new CanvasPainter(current.destination, current.origin, current.options);
            Route reversed;
            if(current instanceof TransitDirections)
            {
                reversed = new TransitDirections(request, current.cache);
                reversed.timeMode = current.timeMode;
                reversed.optionValues = current.optionValues;
            } else
            if(!(current instanceof WalkingDirections))
				reversed = new Directions(request);
            else
                reversed = new WalkingDirections(request);
            display.setScreen((BaseMenuScreen)null);
            menu = null;
            display.showRoute(reversed, true);
        } else
        {
            advanceToStep(false);
            super.openLink();
        }
    }

    private boolean advanceToStep(boolean flag)
    {
        int i = getSelectedStepIndex();
        if(menu != null)
        {
            int j = menu.size();
            if(i >= 0 && i < j && (!flag || ((MapLayer)menu.getElementAt(i)).location != null))
            {
                logEventWithValue("m", String.valueOf(i));
                goToStep(i, true, false);
                goNext();
                return true;
            }
        }
        return false;
    }

    private void goToStep(int i, boolean flag, boolean flag1)
    {
        Route host = (Route)menu;
        if(i >= 0 && i < menu.size() && flag)
        {
            if(flag1)
            {
                int j = menu.position();
                int k = 0;
                int l = 0;
                if(j != -1)
                {
                    k = host.getStepPointIndex(j);
                    l = host.getStepPointIndex(i);
                }
                if(k != l)
                {
                    display.animateBetween(host.getAllPoints(), k, l, Math.abs(j - i));
                } else
                {
                    display.showBytes(getStepPoint(i), true);
                }
            } else
            {
                display.showBytes(getStepPoint(i), true);
            }
            Logger.log((short)18, "dd", String.valueOf(i));
        }
        menu.setPosition(i);
        refreshCurrentItem();
    }

    // Builds the street view command: the current index, then one record per step
    private boolean openStreetView()
    {
        if(hasStepName())
        {
            CellRecord.logNew();
            StringBuffer buffer = new StringBuffer();
            buffer.append("streetview_directionstep:");
            buffer.append(new StringBuffer().append("").append(menu.position()).toString());
            Bytes[] points = ((Route)menu).getAllPoints();
            int count = menu.size();
            int i = 0;
            while(i < count)
            {
                buffer.append('\u0003');
                MapLayer routeLayer = (MapLayer)menu.getElementAt(i);
                int pointIndex = routeLayer.pointIndex;
                Bytes previous = null;
                Bytes next = null;
                if(pointIndex + 1 < points.length)
                    next = points[routeLayer.pointIndex + 1];
                if(pointIndex - 1 >= 0)
                    previous = points[routeLayer.pointIndex - 1];
                StringBuffer label = new StringBuffer();
                if(!Platform.isTouchMode())
                {
                    appendSeparator(label, i);
                    appendNewline(label);
                }
                i++;
                new ObfuscatedSessionCore(routeLayer.location, routeLayer.bearing, getStepDescription(routeLayer, true), label.toString(), previous, next).appendTo(buffer);
            }
            display.pendingCommand = buffer.toString();
            return true;
        }
        return false;
    }
    
    public final boolean handleKey(TextRange item)
    {
        if(item.getToChar() != '#')
        {
            if(item.getToChar() != '8')
            {
                if(!hasFocusedItem() && findItemAt(projector.getCenter()) >= 0 && item.toEnd == 7)
                    return true;
            } else
            {
                if(menu.readByte() != 3)
                    return openStreetView();
                if(advanceToStep(true))
                    return openStreetView();
            }
            if(menu.readByte() != 3)
            {
                int j = item.to;
                if(j == nextKeyCode || j == this.prevKeyCode)
                {
                    int i = menu.position();
                    boolean flag = menu.readByte() != 0;
                    if(flag)
                        if(j == nextKeyCode)
                            i = Math.min(i + 1, menu.size() - 1);
                        else
                            i = Math.max(i - 1, 0);
                    goToStep(i, true, true);
                    return true;
                }
            }
            return false;
        }
        if(menu.readByte() != 3)
        {
            logEventWithValue("l", "#");
            goHome();
            int l = menu.position();
            ListContainer listcontainer = container;
            ListContainer listcontainer1 = container;
            int i = l + (!hasNotices() ? 0 : 1) + (getRoute().loaded ? 0 : 1);
            for(int k = 0; k <= l; k++)
            {
                MapLayer routeLayer = (MapLayer)getRoute().getElementAt(k);
                if(routeLayer.isTransfer() && routeLayer.level == 1 && (k != l || !routeLayer.collapsed))
                {
                    i++;
                    if(!routeLayer.collapsed)
                        i++;
                }
            }

            listcontainer.scrollTo(CharUtil.itemAt(listcontainer1, i));
            return true;
        }
        logEventWithValue("m", "#");
        if(!advanceToStep(false))
        {
            goNext();
            refreshCurrentItem();
        }
        return true;
    }

    public final void updateMenu(Stream menu)
    {
        if(menu == this.menu && display.getSelectedRoute() != null)
        {
            refreshCurrentItem();
            return;
        }
        display.selectedRoute = null;
        Route presence = (Route)menu;
        if(menu.size() != 0)
        {
            boolean flag = true;
            if(this.menu instanceof Directions)
				flag = !((Directions)this.menu).isReady();
			replaceMenu(menu);
            int j = 0;
            if(!flag)
				j = findItemAt(projector.getCenter());
			PanelHost host = (PanelHost)menu;
			Element element = ((Route)menu).lookup(projector);
			
			boolean flag1 = false;
            if(projector.getViewport().zoomLevel < 14)
				flag1 = true;
			if(projector.getViewport().isFinerThan(element) || flag1)
                projector.navigate(element);
			int k = ((Route)host).savedPosition;
			if(k == -1) {
			    if(j >= 0)
				    goToStep(j, flag, true);
			} else
			{
			    goNext();
			    goToStep(k, flag, false);
			}
			presence.savedPosition = -1;
        }
    }
}
