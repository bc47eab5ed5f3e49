#!/usr/bin/env python3
"""Android part of the Maven build (generate-sources): the AARs that maven-dependency-plugin copied
into target/aar give their classes to target/classes (androidx.test ones to target/test-classes);
their res/ and the app's are linked by Debian's aapt into resources.ap_, and R classes are made for
the app and for each library package, then compiled. Robolectric finds it all through
com/android/tools/test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

T = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
# Dependents first: the first -S that holds a resource wins.
FIRST = ["material", "mediarouter", "media3-ui", "play-services-cast-framework", "appcompat-1", "appcompat-resources"]


def unzip_classes(aar, dest, services):
    with zipfile.ZipFile(aar) as z:
        jars = [n for n in z.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]
        for name in jars:
            with zipfile.ZipFile(z.open(name)) as jar:
                for entry in jar.namelist():
                    if entry.endswith("/") or entry.endswith("module-info.class"):
                        continue
                    data = jar.read(entry)
                    if entry.startswith("META-INF/services/"):
                        services.setdefault((dest, entry), []).append(data.decode())
                        continue
                    path = os.path.join(dest, entry)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as out:
                        out.write(data)


MACROS = {}


def rewrite(xml):
    """Syntax-only rewrites of what aapt v1 (Android 10) rejects or lacks."""
    xml = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", xml)
    xml = re.sub(r"@macro/([\w.]+)", lambda m: MACROS[m.group(1)], xml)
    xml = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', xml)
    xml = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" format="fraction" name="\1">\2</item>', xml)
    xml = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", xml)
    xml = xml.replace('"@id/', '"@+id/')
    # android:lStar (API 31) is unknown to this framework: the item keeps its colour without it.
    xml = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", xml)
    xml = re.sub(r'\s+android:lStar="[^"]*"', "", xml)
    return xml


def copy_res(src, dest):
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        if re.search(r"-v3[1-9]\b|-v3[1-9]-", folder):
            continue  # dynamic colours of Android 12+: @android:color/system_* are not in this framework
        for f in files:
            path = os.path.join(dest, os.path.relpath(root, src), f)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            if f.endswith(".xml"):
                with open(os.path.join(root, f), encoding="utf-8") as i, open(path, "w", encoding="utf-8") as o:
                    o.write(rewrite(i.read()))
            else:
                shutil.copy(os.path.join(root, f), path)


def symbols(path):
    table = {}
    for line in open(path):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        table[(typ, name)] = (kind, value)
    return table


def r_java(package, names, merged):
    classes = {}
    for typ, name in names:
        if (typ, name) not in merged and typ == "styleable":
            # styleable index of an android: attr dropped above: point it at the app attr of that name
            name2 = re.sub(r"_android_(\w+)$", r"_\1", name)
            if (typ, name2) in merged:
                classes.setdefault(typ, []).append(f"public static int {name} = {merged[(typ, name2)][1]};")
            continue
        if (typ, name) not in merged:
            continue
        kind, value = merged[(typ, name)]
        if kind == "int[]":
            classes.setdefault(typ, []).append(f"public static int[] {name} = {value.strip()};")
        else:
            classes.setdefault(typ, []).append(f"public static int {name} = {value};")
    body = "".join(f"public static final class {t} {{\n" + "\n".join(f) + "\n}\n" for t, f in classes.items())
    return f"package {package};\npublic final class R {{\n{body}}}\n"


def main():
    aars = sorted(glob.glob(f"{T}/aar/*.aar"))
    services = {}
    res_dirs, libraries = [], []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        test = name.startswith("androidx.test.")
        unzip_classes(aar, f"{T}/test-classes" if test else f"{T}/classes", services)
        if test:
            continue
        out = f"{T}/aar-x/{name}"
        shutil.rmtree(out, ignore_errors=True)
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if n.startswith("res/") or n in ("R.txt", "AndroidManifest.xml"):
                    z.extract(n, out)
        manifest = open(f"{out}/AndroidManifest.xml", encoding="utf-8").read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.exists(f"{out}/R.txt") and os.path.getsize(f"{out}/R.txt"):
            libraries.append((package, f"{out}/R.txt"))
        if os.path.isdir(f"{out}/res") and os.listdir(f"{out}/res"):
            res_dirs.append(f"{out}/res2")
    for values in glob.glob(f"{T}/aar-x/*/res/values*/*.xml"):
        MACROS.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
    for d in res_dirs:
        copy_res(d[:-1], d)
    for (dest, entry), parts in services.items():
        path = os.path.join(dest, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as out:
            out.write("\n".join(p.strip() for p in parts) + "\n")

    rank = lambda d: next((i for i, f in enumerate(FIRST) if f in os.path.basename(os.path.dirname(d))), len(FIRST))
    res_dirs.sort(key=rank)
    gen = f"{T}/generated-sources/r"
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST,
               "-S", os.path.abspath("src/main/res")]
    for d in res_dirs:
        command += ["-S", d]
    command += ["-I", FRAMEWORK, "-J", gen, "--output-text-symbols", gen, "-F", f"{T}/resources.ap_"]
    subprocess.run(command, check=True)

    merged = symbols(f"{gen}/R.txt")
    done = {"com.renvoro.app"}
    for package, txt in libraries:
        if package in done:
            continue
        done.add(package)
        folder = os.path.join(gen, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        with open(f"{folder}/R.java", "w") as out:
            out.write(r_java(package, symbols(txt).keys(), merged))
    sources = glob.glob(f"{gen}/**/R.java", recursive=True)
    subprocess.run(["javac", "-J-Xmx2g", "-nowarn", "-encoding", "UTF-8", "-d", f"{T}/classes"] + sources, check=True)

    config = f"{T}/test-classes/com/android/tools"
    os.makedirs(config, exist_ok=True)
    with open(f"{config}/test_config.properties", "w") as out:
        out.write(f"android_merged_manifest={MANIFEST}\nandroid_resource_apk={T}/resources.ap_\n"
                  "android_custom_package=com.renvoro.app\n")


if __name__ == "__main__":
    main()
