/*
 * Tells Guice how to build the framework's objects. configure binds the application context under
 * the name "Application" and makes NetworkService one shared instance, then bindOthers, which
 * subclasses can override, adds FileService and PreferenceService. Each provider method asks for
 * that named context, so the named binding must stay in configure for any of them to work.
 */
package com.quadaza.mowbly.android;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.quadaza.mowbly.android.log.AndroidLoggerFactory;
import com.quadaza.mowbly.android.log.handler.DatabaseHandler;
import com.quadaza.mowbly.android.page.Page;
import com.quadaza.mowbly.android.service.FileService;
import com.quadaza.mowbly.android.service.MowblyFile;
import com.quadaza.mowbly.android.service.MowblyFileServiceUtil;
import com.quadaza.mowbly.android.service.NetworkService;
import com.quadaza.mowbly.android.service.PreferenceService;
import com.quadaza.mowbly.android.ui.PageFragment;
import com.quadaza.mowbly.android.util.GsonUtils;
import com.quadaza.mowbly.log.LoggerFactory;
import com.quadaza.mowbly.log.layout.Layout;
import com.quadaza.mowbly.log.layout.PatternLayout;
import com.quadaza.mowbly.log.layout.pattern.formatter.DatePatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.LevelPatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.LiteralPatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.MessagePatternFormatter;
import com.quadaza.mowbly.log.layout.pattern.formatter.TagPatternFormatter;

/**
 * Guice bindings of the framework: the application context as "Application", the services, and
 * provider methods that subclasses override to hand out their own types.
 */
public class MowblyModule extends AbstractModule {

    protected final Context application;

    /**
     * Protected, so only subclasses and classes in this package, such as Mowbly, can construct it.
     */
    protected MowblyModule(Context application) {
        this.application = application;
    }

    @Override
    protected void configure() {
        bind(Context.class).annotatedWith(Names.named("Application")).toInstance(application);
        // Singleton scope: the injector builds one NetworkService and returns it to every request.
        bind(NetworkService.class).in(Singleton.class);
        bindOthers();
    }

    protected void bindOthers() {
        bind(FileService.class);
        bind(PreferenceService.class);
    }

    /**
     * Not scoped, so each injection gets a new handler; Mowbly.configureLogger asks for one.
     */
    @Provides
    public DatabaseHandler provideDatabaseHandler(@Named("Application") Context application) {
        return new DatabaseHandler(application);
    }

    /**
     * Singleton, so Mowbly.getGson returns the same Gson every time.
     */
    @Provides
    @Singleton
    public GsonUtils provideGsonUtils(@Named("Application") Context application) {
        return new GsonUtils();
    }

    @Provides
    public Layout provideLayout(@Named("Application") Context application) {
        // Joins the date, level, tag and message formatters with a space, a space and ": " between
        // them, so a log line reads date, level, tag, then the message.
        return new PatternLayout(new DatePatternFormatter(), new LiteralPatternFormatter(" "),
                new LevelPatternFormatter(), new LiteralPatternFormatter(" "),
                new TagPatternFormatter(), new LiteralPatternFormatter(": "), new MessagePatternFormatter());
    }

    @Provides
    public LoggerFactory provideLoggerFactory(@Named("Application") Context application) {
        return new AndroidLoggerFactory();
    }

    @Provides
    public MowblyFileServiceUtil provideMowblyFileServiceUtil(@Named("Application") Context application) {
        return new MowblyFileServiceUtil();
    }

    @Provides
    public MowblyFile provideMowblyFile(@Named("Application") Context application) {
        return new MowblyFile();
    }

    /**
     * Page and PageFragment are unscoped, so Mowbly.createPage and Mowbly.createPageFragment get a
     * new object on each call.
     */
    @Provides
    public Page providePage(@Named("Application") Context application) {
        return new Page();
    }

    @Provides
    public PageFragment providePageFragment(@Named("Application") Context application) {
        return new PageFragment();
    }
}
