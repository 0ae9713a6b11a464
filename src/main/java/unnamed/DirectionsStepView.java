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

    public DirectionsStepView(SettingsStore settings, AppState appState, AppState statusView, Alignment alignment)
    {
        super(settings, appState, statusView, alignment);
    }

	private static String formatPrimaryName(CellRecord cell)
    {
        String s = TimeFormat.formatGridTime(cell.getDepartureTime());
        if(StringUtil.isEmpty(s) && cell.hasDuration())
		{
			s = StringUtil.format(nameFormat, TimeFormat.formatDuration(cell.getDuration()));
		}
        return s;
    }

    private static String formatSecondaryName(CellRecord cell)
    {
		String s = TimeFormat.formatGridTime(cell.getArrivalTime());
		if(StringUtil.isEmpty(s) && cell.hasDuration())
		{
			s = StringUtil.format(distanceFormat, TimeFormat.formatDuration(cell.getDuration()));
		}
        return s;
    }

    private Bytes getStepPoint(int index)
    {
        return menu.getElementAt(index).getPoint();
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
            return Focus.MENU;
        else
            return null;
    }

    public final CommandSpec getRightCommand()
    {
        if(Platform.isTouchMode() && !Platform.hasSoftKeys())
        {
            if(hasFocusedItem())
                return Focus.SELECT;
            else
                return Focus.BACK;
        } else
        {
            return super.getRightCommand();
        }
    }
    
    public final int getItemOffsetY(Describable entry)
    {
        return -getItemHeight(entry) / 2;
    }
    
    public final int getItemOffsetX(Describable entry)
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

    private static void logEventWithValue(String view, String step)
    {
        Logger.log((short)4, "v", Logger.join(new String[] {
                "v=" + view, "s=" + step
			}));
    }

    public final Pane createEditor()
    {
        String previousContext = ScreenContext.current();
        ScreenContext.set(recalcAction);
        menu.current();
        Pane pane = layout.wrapInBubble(createStepRow(menu.position(), layout.getContentWidth(), true));
        ScreenContext.set(previousContext);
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
    
    private ContentEntry getTransitDirections()
    {
        return (ContentEntry)menu;
    }

    private boolean isTransitDirections()
    {
        return menu instanceof ContentEntry;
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
        int max = 0;
        for(int index = 0; index < menu.size(); index++)
        {
            String label = ((Route)menu).getStepLabel(index, ((Route)menu).cache);
            int width = textPaint.measureWidth(label);
            if(width > max)
                max = width;
        }

        return max;
    }
    
    public final void updateLayout()
    {
        if (menu != null)
        {
            int index = findItemAt(projector.getCenter());
            if (index >= 0)
                goToStep(index, false, false);
            else
                menu.writeByte((byte)0);
        }
    }

    public final void reloadItems()
    {
        if (menu instanceof ContentEntry)
            ((Route)menu).setActiveTrip(-1);
        display.release((PanelHost)menu);
        display.setScreen((BaseMenuScreen)null);
        menu = null;
    }

    private Item wrapWithPadding(Item item, int width, int padding)
    {
        GridLayout grid = GridLayout.create(0);
        grid.appendChild(item);
        WrappedTextItem text;
        if(padding == 0)
			text = new WrappedTextItem(0, 0, width, textPaint, Platform.isTouchMode() ? Platform.getString(465) : Platform.getString(109));
		else
			text = new WrappedTextItem(0, 0, width, StyleFactory.createGrayStyle(false), Platform.getString(428));
        grid.appendChild(text);
        grid.onSizeChanged(width, Integer.MAX_VALUE);
        return grid;
    }

    private void appendSeparator(StringBuffer stringbuffer, int i)
    {
        boolean lastIndex = i == menu.size() - 1;
        if(i > 0)
        {
            String separator;
            if(lastIndex)
            {
                if(isDirections())
					separator = separatorLastBranch;
				else
					separator = separatorLast;
            }
			else
			{
				separator = separatorMiddle;
			}
            stringbuffer.append(separator);
        }
        if(!lastIndex)
        {
            if(stringbuffer.length() <= 0)
            {
                String separator;
                if(isDirections())
					separator = noRouteStartText;
				else
					separator = noRouteText;
                stringbuffer.append(separator);
            } else
            {
                stringbuffer.append("   ");
                stringbuffer.append(indentText);
            }
        }
    }
    
    private String getStepDescription(MapLayer routeLayer, boolean brief)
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
                        buffer.append(cellRecord.getInstruction());
                        if(!StringUtil.isEmpty(cellRecord.getDescription()))
                        {
                            buffer.append('\n');
                            buffer.append(StringUtil.format(descriptionFormat, cellRecord.getDescription()));
                        }
                        buffer.append('\n');
                        String time = formatSecondaryName(cellRecord);
                        if(StringUtil.isEmpty(time))
						{
							buffer.append(StringUtil.format(nameOnlyFormat, cellRecord.getPlaceName()));
						}
                        else
						{
							buffer.append(StringUtil.format(speedAndNameFormat, time, cellRecord.getPlaceName()));
						}
                    } 
                    else if(routeLayer.isArrival())
                    {
                        String time = formatPrimaryName(cellRecord);
                        if(StringUtil.isEmpty(time))
                        {
    						buffer.append(StringUtil.format(textOnlyFormat, cellRecord.getEndStopName()));
                            if(cellRecord.getDistance() > 0)
                            {
                                String distance = DistanceFormat.format(cellRecord.getDistance(), getTransitDirections().unitType);
								buffer.append('\n');
								buffer.append(StringUtil.format(lengthFormat, distance));
                            }
                        } 
                        else
                        {
							buffer.append(StringUtil.format(speedAndTextFormat, time, cellRecord.getEndStopName()));
                        }
                    }
                    text = buffer.toString();
                	
                }
                else
                {
                	CellRecord cellRecord = routeLayer.cell;
                    StringBuffer buffer = new StringBuffer();
                    if(routeLayer.isDeparture() || routeLayer.isWaypoint() || routeLayer.isTransfer())
					{
						if(StringUtil.isEmpty(cellRecord.getPlaceName()) || !routeLayer.isDeparture())
						{
							buffer.append(cellRecord.getInstruction());
						}
						else
						{
							buffer.append(StringUtil.format(nameAndDescriptionFormat, cellRecord.getInstruction(), cellRecord.getPlaceName()));
						}
                        if(!StringUtil.isEmpty(cellRecord.getDescription()))
                        {
                            buffer.append('\n');
							buffer.append(StringUtil.format(descriptionFormat, cellRecord.getDescription()));
                        }
                    }
                    mode = routeLayer.kind;
                    if(mode == 1)
                    {
                    	String time = formatSecondaryName(cellRecord);
                        if(!StringUtil.isEmpty(time))
                        {
                            buffer.append('\n');
							buffer.append(StringUtil.format(speedLimitFormat, time));
                        }
                    } 
                    else if(mode == 2)
                    {
                        String time = formatPrimaryName(cellRecord);
                        if(StringUtil.isEmpty(time))
                        {
                            if(cellRecord.getDistance() > 0 && !brief)
                            {
                                String distance = DistanceFormat.format(cellRecord.getDistance(), getTransitDirections().unitType);
								buffer.append(StringUtil.format(lengthFormat, distance));
                            }
                        } 
                        else
                        {
							buffer.append(StringUtil.format(limitFormat, time));
                        }
                        if(buffer.length() > 0)
                            buffer.append('\n');
                        buffer.append(cellRecord.getEndStopName());
                    } 
                    else if(mode == 3)
					{
                        buffer.append(cellRecord.getPlaceName());
					}
                    else if(mode == 4)
                    {
                        if(routeLayer.isNumbered() && cellRecord.getDistance() > 0 && !brief)
                        {
                            buffer.append(" - ");
                            buffer.append(DistanceFormat.format(cellRecord.getDistance(), getTransitDirections().unitType));
                        }
                    } 
                    else if(!brief)
                    {
                        if(!cellRecord.hasDuration())
                        {
                            if(cellRecord.getDistance() > 0)
                            {
                                buffer.append('\n');
                                buffer.append(DistanceFormat.format(cellRecord.getDistance(), getTransitDirections().unitType));
                            }
                        } 
                        else
                        {
                            buffer.append('\n');
                            buffer.append(TimeFormat.formatDuration(cellRecord.getDuration()));
                        }
                    }
                    text = buffer.toString();
                }
                if(routeLayer.isNumbered() && !brief)
                {
                    text = StringUtil.format(stepNumberFormat, "" + routeLayer.level, text);
                }
            } else
            {
                String summary = StringUtil.format(fallbackFormat, cell.getPlaceName());
                if(routeLayer.duration > 0)
                {
                    text = summary + '\n' + TimeFormat.formatDuration(routeLayer.duration);
                } else
                {
                    if(routeLayer.distance > 0)
                        summary = summary + '\n' + DistanceFormat.format(routeLayer.distance, getTransitDirections().unitType);
                    text = summary;
                }
            }
        }
        return text;
    }

    public final String getLink()
    {
        String focusedText = getFocusedText();
        String link = null;
        ActionTarget target = (ActionTarget)menu;
        if(target != null && target.getActionName().equals(focusedText))
			link = "hotkey:" + target.getText();
		else
			link = null;
        return link;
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
        String label;
        CellRecord cell = routeLayer.cell;
        if(cell != null)
        {
            StringBuffer stringbuffer = new StringBuffer();
            if(!routeLayer.usesShortName())
            {
                if(cell.getDistance() > 0)
                {
                    int unitType = getRoute().unitType;
                    stringbuffer.append(StringUtil.format(distanceStepFormat, cell.getInstruction(), DistanceFormat.format(cell.getDistance(), unitType)));
                }
                else
                {
                    stringbuffer.append(cell.getInstruction());
                }
            } else
            {
                stringbuffer.append(cell.getPlaceName());
            }
            label = stringbuffer.toString();
        } else
        {
            label = "";
        }
        return label;
    }
    
    private String getTitle()
    {
        if(menu instanceof ContentEntry)
        {
            ContentEntry entry = getTransitDirections();
            String labelText;
            if(!StringUtil.isEmpty(entry.label))
			{
				labelText = entry.label + " ";
			}
            else
			{
				labelText = emptySeparator;
			}
            return StringUtil.format(headingFormat, labelText, "" + (getTransitDirections().selectedTrip + 1)).trim();
        }
		else
		if(menu instanceof ToggleLink)
        {
			ToggleLink walking = (ToggleLink) menu;
            if (!StringUtil.isEmpty(walking.label))
				return walking.label;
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
            ActionTarget target = (ActionTarget)menu;
            if(!target.getActionName().equals(hotkeyView.getText()) || !getTitle().equals(titleLabel.text))
            {
                hotkeyView.setText(target.getActionName());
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
        if(menu instanceof ContentEntry)
        {
            ContentEntry entry = getTransitDirections();
            MapLayer routeLayer = (MapLayer)entry.getElementAt(index);
            String instructionText = getTransitDirections().getLabel(index, getTransitDirections().cache, selected);
            int labelWidth = maxLabelWidth + 1;
            GridLayout row = GridLayout.create(0, 4);
            GridLayout textColumn = GridLayout.create(1, 4);
            boolean hasWarning = false;
            WrappedTextItem labelItem = new WrappedTextItem(0, 2, labelWidth, textPaint, instructionText);
            labelItem.align = 2;
            row.appendChild(labelItem);
            int textWidth = (width - 16) - labelWidth;
            String warningText;
            if(routeLayer.isDeparture() && routeLayer.cell.protoData.hasField(17))
            {
                warningText = CharUtil.toText('\ued3f') + " ";
                MessageBuffer notice = entry.getNotice(routeLayer.cell.protoData.getIntAt(17, 0));
                hasWarning = true;
                if(!notice.hasField(1))
					warningText += notice.getString(2);
				else
					warningText += notice.getString(1);
                TextRenderer renderer = Platform.fitRenderer(StyleFactory.createPlainStyle(false), warningText, 1, 1);
                WrappedTextItem noticeItem = new WrappedTextItem(0, 1, textWidth, renderer, warningText, true);
                noticeItem.color = 0xffaa0000;
                textColumn.appendChild(noticeItem);
            }
            warningText = getStepDescription(routeLayer, false);
            WrappedTextItem descriptionItem = new WrappedTextItem(0, 1, textWidth, textPaint, warningText);
            int headerState = 2;
            if(selected)
            {
                int maxLines = layout.getVisibleHeight() / textPaint.getLineHeight();
                headerState = getHeaderState();
                if(headerState != 2)
					maxLines--;
				if(hasWarning)
					maxLines--;
				descriptionItem.setMaxLines(maxLines);
            }
            descriptionItem.setMinHeight(descriptionItem.getPreferredHeight());
            if(routeLayer.isArrival())
				descriptionItem.color = 0xff8c8c8c;
			else
                descriptionItem.color = 0xff2a4568;
            textColumn.appendChild(descriptionItem);
            row.appendChild(textColumn);
            if(headerState != 2)
            {
                return wrapWithPadding(row, width, headerState);
            } else
            {
                return row;
            }
        } else
        {
            MapLayer routeLayer = (MapLayer)menu.getElementAt(index);
            String marker = getRoute().getStepLabel(index, getRoute().cache);
            int textWidth = width - 12;
            WrappedTextItem stepItem = new WrappedTextItem(0, 0, textWidth, textPaint, marker + " " + formatStepLabel(routeLayer));
            int headerState = 2;
            if(selected)
            {
                int maxLines = layout.getVisibleHeight() / textPaint.getLineHeight();
                headerState = getHeaderState();
                if(headerState != 2)
                    maxLines--;
                stepItem.setMaxLines(maxLines);
            }
            stepItem.setMinHeight(stepItem.getPreferredHeight());
            stepItem.color = 0xff2a4568;
            if(headerState != 2)
            {
                return wrapWithPadding(stepItem, textWidth, headerState);
            } else
            {
                return stepItem;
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
        if(!isTransitDirections())
        {
            String distanceText = null;
            if(route.hasCurrentTripDistance())
            {
                String distance = DistanceFormat.format(route.getCurrentTripDistance(), route.unitType);
                distanceText = StringUtil.format(lengthFormat, distance);
            }
            String timeText = null;
            if(route.hasCurrentTripTime())
				timeText = StringUtil.format(ascentFormat, TimeFormat.formatDuration(route.getCurrentTripTime()));
			if(distanceText != null)
			{
			    if(timeText != null)
					addText(StringUtil.format(combinedFormat, distanceText, timeText), this.container);
			    else
					addText(distanceText, this.container);
			} 
			else
			if(timeText != null)
				addText(timeText, this.container);
            if(route.hasCurrentTripTime() && isDirections())
            {
                shownDelay = getDirections().getDelay();
                if(shownDelay != -1)
                {
                    if(shownDelay >= 60)
                    {
                        int total = shownDelay + route.getCurrentTripTime();
						addText(StringUtil.format(etaFormat, TimeFormat.formatDuration(total)), this.container);
                    }
                } else
                {
                    addText(StringUtil.format(etaFormat, StringUtil.format(ellipsisFormat, "...")), this.container);
                }
            }
        } else
        {
            ContentEntry entry = getTransitDirections();
            addText(entry.buildDescription(), this.container);
            MessageBuffer askedTime = entry.askedTime;
            if(askedTime != null && TimeFormat.isDifferentDay(askedTime))
				addTextWithPaint(StyleFactory.createBoldStyle(), StringUtil.format(warningFormat, TimeFormat.formatGridMonthDay(askedTime)), this.container);
        }
        if(hasNotices())
        {
            TextRenderer renderer = Platform.fitRenderer(StyleFactory.createPlainStyle(true), noticesLabel, 1, 1);
            TextWidget marker = BaseMenuScreen.addCheckOption(this.container, noticesLabel, false, renderer, CharUtil.getDefault().sheet);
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
        int indent = maxLabelWidth + 8;
        for(int j = 0; j < this.menu.size(); j++)
        {
            MapLayer routeLayer = (MapLayer)this.menu.getElementAt(j);
            if(j != 0)
                this.menu.getElementAt(j - 1);
            if(routeLayer.level != 1 || !(this.menu instanceof ContentEntry))
            	addComponent(createStepRow(j, BaseMenuScreen.getWidthOf(this.container), false), this.container);
            else
            {
                // render the collapsed row first, then restore the previous state
                boolean wasCollapsed = routeLayer.collapsed;
                routeLayer.collapse();
                addComponent(createStepRow(j, BaseMenuScreen.getWidthOf(this.container), false), this.container);
                if(!wasCollapsed)
                    routeLayer.expand();
                if(!routeLayer.collapsed)
                {
                    addActionItemAt(collapseLabel, this.container, indent);
                    addComponent(createStepRow(j, BaseMenuScreen.getWidthOf(this.container), false), this.container);
                } else
                {
                    addActionItemAt(expandLabel, this.container, indent);
                }
            }
        }

        if(!route.hasHotkey())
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
			    ContentEntry entry = getTransitDirections();
			    if(entry != null)
			    {
			        int count = entry.size();
			        marks = new TileGrid[Math.max(count - 1, 0)];
			        for(int j = 0; j < count - 1; j++)
			        {
			            marks[j] = new Alignment(entry, Alignment.styleOf(((MapLayer) entry.getElementAt(j)).cell), j, j + 1);
			            ((Alignment)marks[j]).label = Alignment.labelOf(((MapLayer) entry.getElementAt(j)).cell);
			        }
			
			    }
			} else if(!(menu instanceof ToggleLink))
			{
			    Directions directions = (Directions)menu;
			    marks = new TileGrid[1];
			    marks[0] = new CellRecord(directions);
			} else
			{
			    ToggleLink walking = (ToggleLink)menu;
			    CellRecord overlay = new CellRecord(walking);
			    
			    overlay.type = 1;
			    overlay.color = -1475408113;
			    marks = new TileGrid[1];
			    marks[0] = overlay;
			}
			listener.setItems(marks);
			if(((Route)menu).savedPosition == -1)
				goHome();
        }

    }

    public final void openLink()
    {
        String focusedText = getFocusedText();
        if(refreshAction.equals(focusedText))
        {
            logEventWithValue("m", "#");
            goNext();
            refreshCurrentItem();
        } else
        if(expandLabel.equals(focusedText))
        {
            int stepIndex = getSelectedStepIndex();
            getTransitDirections().expandStep(stepIndex);
            int offset = getFocusedOffset();
            needsRefresh = true;
            refreshCurrentItem();
            container.scrollTo(CharUtil.itemAt(container, offset));
        } else
        if(collapseLabel.equals(focusedText))
        {
            int stepIndex = getSelectedStepIndex();
            getTransitDirections().collapseStep(stepIndex);
            needsRefresh = true;
            int offset = getFocusedOffset();
            refreshCurrentItem();
            container.scrollTo(CharUtil.itemAt(container, offset));
        } else
        if(saveLabel.equals(focusedText))
        {
            logAction("av");
            display.saveRoute((Route)menu);
        } else
        if(noticesLabel.equals(focusedText))
        {
            logEvent("va");
            display.showNotices((Route)menu);
        } else
        if(reverseLabel.equals(focusedText))
        {
            logAction("r");
            Route current = (Route)menu;
            // same request with start and end swapped
            CanvasPainter request = new CanvasPainter(current.destination, current.origin, current.options);
            Route reversed;
            if(current instanceof ContentEntry)
            {
                reversed = new ContentEntry(request, current.cache);
                reversed.timeMode = current.timeMode;
                reversed.optionValues = current.optionValues;
            } else
            if(!(current instanceof ToggleLink))
				reversed = new Directions(request);
            else
                reversed = new ToggleLink(request);
            display.setScreen((BaseMenuScreen)null);
            menu = null;
            display.showRoute(reversed, true);
        } else
        {
            advanceToStep(false);
            super.openLink();
        }
    }

    private boolean advanceToStep(boolean needsLocation)
    {
        int index = getSelectedStepIndex();
        if(menu != null)
        {
            int count = menu.size();
            if(index >= 0 && index < count && (!needsLocation || ((MapLayer)menu.getElementAt(index)).location != null))
            {
                logEventWithValue("m", String.valueOf(index));
                goToStep(index, true, false);
                goNext();
                return true;
            }
        }
        return false;
    }

    private void goToStep(int index, boolean move, boolean animate)
    {
        Route host = (Route)menu;
        if(index >= 0 && index < menu.size() && move)
        {
            if(animate)
            {
                int current = menu.position();
                int fromPoint = 0;
                int toPoint = 0;
                if(current != -1)
                {
                    fromPoint = host.getStepPointIndex(current);
                    toPoint = host.getStepPointIndex(index);
                }
                if(fromPoint != toPoint)
                {
                    display.animateBetween(host.getAllPoints(), fromPoint, toPoint, Math.abs(current - index));
                } else
                {
                    display.showPoint(getStepPoint(index), true);
                }
            } else
            {
                display.showPoint(getStepPoint(index), true);
            }
            Logger.log((short)18, "dd", String.valueOf(index));
        }
        menu.setPosition(index);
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
                new SessionCore(routeLayer.location, routeLayer.panoramaId, getStepDescription(routeLayer, true), label.toString(), previous, next).appendTo(buffer);
            }
            display.pendingCommand = buffer.toString();
            return true;
        }
        return false;
    }
    
    public final boolean handleKey(TextRange key)
    {
        if(key.getKeyChar() != '#')
        {
            if(key.getKeyChar() != '8')
            {
                if(!hasFocusedItem() && findItemAt(projector.getCenter()) >= 0 && key.action == 7)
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
                int keyCode = key.keyCode;
                if(keyCode == nextKeyCode || keyCode == this.prevKeyCode)
                {
                    int index = menu.position();
                    boolean stepShown = menu.readByte() != 0;
                    if(stepShown)
                        if(keyCode == nextKeyCode)
                            index = Math.min(index + 1, menu.size() - 1);
                        else
                            index = Math.max(index - 1, 0);
                    goToStep(index, true, true);
                    return true;
                }
            }
            return false;
        }
        if(menu.readByte() != 3)
        {
            logEventWithValue("l", "#");
            goHome();
            int position = menu.position();
            int index = position + (!hasNotices() ? 0 : 1) + (getRoute().loaded ? 0 : 1);
            for(int k = 0; k <= position; k++)
            {
                MapLayer routeLayer = (MapLayer)getRoute().getElementAt(k);
                if(routeLayer.isTransfer() && routeLayer.level == 1 && (k != position || !routeLayer.collapsed))
                {
                    index++;
                    if(!routeLayer.collapsed)
                        index++;
                }
            }

            container.scrollTo(CharUtil.itemAt(container, index));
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
        Route route = (Route)menu;
        if(menu.size() != 0)
        {
            boolean move = true;
            if(this.menu instanceof Directions)
				move = !((Directions)this.menu).isReady();
			replaceMenu(menu);
            int index = 0;
            if(!move)
				index = findItemAt(projector.getCenter());
			PanelHost host = (PanelHost)menu;
			Element element = ((Route)menu).lookup(projector);
			
			boolean zoomedOut = false;
            if(projector.getViewport().zoomLevel < 14)
				zoomedOut = true;
			if(projector.getViewport().isFinerThan(element) || zoomedOut)
                projector.navigate(element);
			int position = ((Route)host).savedPosition;
			if(position == -1) {
			    if(index >= 0)
				    goToStep(index, move, true);
			} else
			{
			    goNext();
			    goToStep(position, move, false);
			}
			route.savedPosition = -1;
        }
    }
}
