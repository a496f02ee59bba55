package com.melnodor.liveview.engine.ModuleGroup;

import com.melnodor.liveview.engine.globalProcessor.GlobalProcessor;

/**
 * The builder an application's configuration names (Builder, with Template ModuleGroup.template):
 * it renders the application's module group, the module that applies the application's module and
 * binds its public streams. It is made by its name, so it has a constructor without arguments; the
 * global processor builder then hands it the resource that reads templates.
 */
public class ModuleGroupBuilder extends GlobalProcessor {

	public ModuleGroupBuilder() {
		super();
		// the keys of ModuleGroup.template are written %KEY%, as GlobalProcessor's own
		super.setLeftKeyTag("%");
		super.setRightKeyTag("%");
	}
}
