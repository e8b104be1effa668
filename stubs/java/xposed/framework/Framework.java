/*
 * Stand-in for the Xposed framework that loads this module into the host app, SystemUI and
 * system_server, which cannot run here. It starts the module named in META-INF/xposed/
 * java_init.list, attaches itself as the module's XposedInterface, hands the lifecycle callbacks
 * their params and records each hook. Callers play the hooked process: call runs a hooked method
 * or constructor through its recorded hookers, and proceed invokes the original reflectively.
 * Hooks are recorded under the executable's class, name and parameter names, so a copy of a class
 * from another class loader reaches the same hookers.
 */
package xposed.framework;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Framework implements XposedInterface {
    private final Map<String, List<Hooker>> hooks = new ConcurrentHashMap<>();
    private final ApplicationInfo moduleInfo;
    private final XposedModule module;

    /** Creates the module named in java_init.list, found through the given class loader. */
    public Framework(final ApplicationInfo moduleInfo, final ClassLoader loader) throws Exception {
        this.moduleInfo = moduleInfo;
        String entry = null;
        try (var in = new BufferedReader(new InputStreamReader(
                loader.getResourceAsStream("META-INF/xposed/java_init.list"), StandardCharsets.UTF_8))) {
            for (var line = in.readLine(); line != null && entry == null; line = in.readLine()) {
                if (!line.isBlank() && !line.startsWith("#")) entry = line.trim();
            }
        }
        module = (XposedModule) Class.forName(entry, true, loader).getDeclaredConstructor().newInstance();
        module.attachFramework(this);
    }

    public XposedModule module() {
        return module;
    }

    public void loadModule(final String processName) {
        module.onModuleLoaded(() -> processName);
    }

    public void startSystemServer(final ClassLoader loader) {
        module.onSystemServerStarting(() -> loader);
    }

    public void packageReady(final String packageName, final ClassLoader loader, final ApplicationInfo info) {
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override public String getPackageName() { return packageName; }
            @Override public ClassLoader getClassLoader() { return loader; }
            @Override public ApplicationInfo getApplicationInfo() { return info; }
        });
    }

    public boolean isHooked(final Executable executable) {
        return hooks.containsKey(key(executable));
    }

    /** Runs the executable as the hooked process would: through its hookers, then the original. */
    public Object call(final Executable executable, final Object self, final Object... args) {
        final List<Hooker> list = hooks.getOrDefault(key(executable), Collections.emptyList());
        return new Call(executable, self, args, new ArrayList<>(list), 0).proceed();
    }

    @Override
    public HookBuilder hook(final Executable origin) {
        return hooker -> hooks.computeIfAbsent(key(origin), k -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    @Override
    public void log(final int priority, final String tag, final String msg) {
        Log.println(priority, tag, msg);
    }

    @Override
    public void log(final int priority, final String tag, final String msg, final Throwable tr) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        return moduleInfo;
    }

    private static String key(final Executable executable) {
        final var names = new ArrayList<String>();
        for (final Class<?> type : executable.getParameterTypes()) names.add(type.getName());
        final var name = executable instanceof Constructor ? "<init>" : executable.getName();
        return executable.getDeclaringClass().getName() + "#" + name + names;
    }

    private static final class Call implements Chain {
        private final Executable executable;
        private final Object self;
        private final Object[] args;
        private final List<Hooker> hookers;
        private final int index;

        Call(final Executable executable, final Object self, final Object[] args,
                final List<Hooker> hookers, final int index) {
            this.executable = executable;
            this.self = self;
            this.args = args;
            this.hookers = hookers;
            this.index = index;
        }

        @Override public Object proceed() { return proceed(args); }

        @Override
        public Object proceed(final Object[] newArgs) {
            if (index < hookers.size()) {
                return hookers.get(index).intercept(new Call(executable, self, newArgs, hookers, index + 1));
            }
            try {
                executable.setAccessible(true);
                if (executable instanceof Method) return ((Method) executable).invoke(self, newArgs);
                return ((Constructor<?>) executable).newInstance(newArgs);
            } catch (final InvocationTargetException e) {
                throw rethrow(e.getCause());
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public List<Object> getArgs() { return Collections.unmodifiableList(Arrays.asList(args)); }

        @Override public Object getThisObject() { return self; }

        @Override public Executable getExecutable() { return executable; }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
}
