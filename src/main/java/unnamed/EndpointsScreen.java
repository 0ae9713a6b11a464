package unnamed;

public final class EndpointsScreen extends BaseScreen
{

	public final CommandSpec getShownStyle()
	{
		return Focus.leftSpec;
	}

	public final CommandSpec getHiddenStyle()
	{
		return Focus.rightSpec;
	}

	/**
	 * Clears the view and form; paint and handleEvent need buildForm (via refresh) to run again
	 * before use.
	 */
	public final void onDeactivate()
	{
		form = null;
		view = null;
	}

	public final void onActivate()
	{
		buildForm();
	}

	public EndpointsScreen(NavigationController _navCtrl, Config config)
	{
		super(_navCtrl, config);
		resultCode = 0;
	}

	private static void logState(String s)
	{
		Logger.log((short) 56, "ir", s);
	}

	public final void setStateAndRender(Route rtState)
	{
		bindState(rtState);

		super.activate();
	}

	/**
	 * Saves a snapshot of the route first, so a back event can restore it.
	 */
	public final void loadState(Route rtState)
	{
		resultCode = 0;
		rtState.saveEndpoints();
		bindState(rtState);

		super.activate();
	}

	public final void paintPage(CanvasPainter gfx)
	{
		view.paintClipped(gfx, 0, 0);
	}

	public final boolean isVisible(boolean flag)
	{
		boolean flag1 = updateTime(view);
		return flag1;
	}

	private TextWidget createCellField(String label, TextRenderer textRenderer)
	{
		final TextWidget widget = BaseMenuScreen.addCheckOption(form, label, false, textRenderer, fonts.sheet);

		return widget;
	}

	private static final String titleText = Platform.getString(316);

	private static final String footerText = Platform.getString(483);

	private static final String locationFormat = Platform.getString(402);

	private static final String networkFormat = Platform.getString(92);

	private void bindState(Route rtState)
	{
		state = rtState;
		hasLocation = state.originAlternates != null;
		hasNetwork = state.destinationAlternates != null;
	}

	/**
	 * Keeps the selected row across the rebuild by its row index.
	 */
	public final void onLayout()
	{
		if (active)
		{
			int i = -1;
			if (form != null)
			{
				i = form.indexOfChild(form.getSelected());
			}
			buildForm();

			if (i != -1)
				form.select(form.getChild(i));
		}
	}

	private void buildForm()
	{
		view = fonts.createPane(false, true);
		form = (ListContainer) view.getChild();

		TextRenderer boldFont = StyleFactory.createBoldStyle();
		TextRenderer plainFont = StyleFactory.createPlainStyle(true);
		StyleFactory.createPlainStyle(true);

		WrappedTextItem t = new WrappedTextItem(0, 0, form.getContentWidth(), 0x7fffffff, boldFont, titleText);
		t.selectable = true;

		t.color = -16777216;
		form.appendChild(t);
		BaseMenuScreen.addSpace(form, 4);
		// A field is selectable only when its value exists; otherwise it is shown as plain wrapped
		// text.
		String s2 = StringUtil.format(locationFormat, DirectionsWizard.toDisplayString(state.origin));
		if (!hasLocation)
			BaseMenuScreen.addWrappedText(form, s2, -16777216, plainFont, true);
		else
			createCellField(s2, plainFont);

		String s3 = StringUtil.format(networkFormat, DirectionsWizard.toDisplayString(state.destination));
		if (!hasNetwork)
			BaseMenuScreen.addWrappedText(form, s3, -16777216, plainFont, true);
		else
			createCellField(s3, plainFont);

		BaseMenuScreen.addSpace(form, 4);
		BaseMenuScreen.addTitle(form, footerText);
		form.scrollToEnd();
		form.selectFirstEnabled();
	}

	public final int handleKey(TextRange event)
	{
		if (event.toEnd != 8)
		{
			if (view.getHitIndex(event) == -3)
			{

				Item highlightedItem = form.getSelected();
				int i = CharUtil.indexOfItem(form, highlightedItem);
				// The location row is item 0 when present. The network row is item 1 after a
				// location, otherwise item 0. Any other selection gives code 3. An index of -1 can
				// never match.
				if (hasLocation && i == 0)
				{
					logState("s");
					resultCode = 1;
					return 1;
				}
				if (hasNetwork && i == (hasLocation ? 1 : 0))
				{
					logState("s");
					resultCode = 2;
					return 1;
				} else
				{
					logState("c");
					resultCode = 3;
					return 1;
				}
			} else
			{
				return 3;
			}
		} else
		{
			// Event 8 is back: the route is rolled back to its snapshot and listeners are notified
			// before the screen closes with code 4.
			logState("b");
			state.restoreEndpoints();
			state.markUnloaded();
			resultCode = 4;
			return 1;
		}
	}

	public Route state;

	public int resultCode;

	private OutlinedContainer view;

	private ListContainer form;

	private boolean hasLocation;

	private boolean hasNetwork;
}
