#!/usr/bin/env python3
"""Android's part of the Maven build: unpacks the AARs (classes onto the class path, resources
rewritten for Debian's aapt), makes R with aapt against Debian's framework-res.apk, writes the
library R classes, builds the JNI library and Robolectric's test_config.properties.
Usage: android.py <project dir> <build dir> <java home>"""
import glob, os, re, shutil, subprocess, sys, zipfile

proj, out, java_home = sys.argv[1:4]
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
aar_dir, unpacked = f"{out}/aars", f"{out}/aar"
classes, gen = f"{out}/classes", f"{out}/generated-sources/r"


def unpack():
    """Each AAR once: its res and assets kept, its jars' classes put into target/classes."""
    for aar in sorted(glob.glob(f"{aar_dir}/*.aar")):
        dest = f"{unpacked}/{os.path.basename(aar)[:-4]}"
        if os.path.isdir(dest):
            continue
        with zipfile.ZipFile(aar) as z:
            z.extractall(dest)
        for jar in [f"{dest}/classes.jar"] + glob.glob(f"{dest}/libs/*.jar"):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as j:
                    j.extractall(classes, [n for n in j.namelist()
                               if not n.startswith("META-INF/") or n.endswith(".kotlin_module")])
        if os.path.isdir(f"{dest}/res"):
            rewrite_res(f"{dest}/res")


def rewrite_res(res):
    """What old aapt rejects in modern library resources, rewritten in the unpacked copy."""
    for d in os.listdir(res):
        m = re.search(r"-v(\d+)$", d)
        if m and int(m.group(1)) > 29:
            shutil.rmtree(f"{res}/{d}")
    macros = {}
    for f in glob.glob(f"{res}/values/*.xml"):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding="utf-8").read()):
            macros[name] = value
    for f in glob.glob(f"{res}/*/*.xml"):
        s = t = open(f, encoding="utf-8").read()
        if "/values" in f:
            s = re.sub(r'<id name="([^"]+)"\s*(/>|>\s*</id>)', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                       r'<item type="dimen" format="fraction" name="\1">\2</item>', s)
            s = re.sub(r"<declare-styleable[^>]*>.*?</declare-styleable>", fix_styleable, s, flags=re.S)
        else:
            s = s.replace('="@id/', '="@+id/')
        s = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], s)
        if s != t:
            open(f, "w", encoding="utf-8").write(s)


def fix_styleable(m):
    seen = set()

    def attr(a):
        name = re.search(r'name="([^"]+)"', a.group(0)).group(1)
        if name in seen:
            return ""
        seen.add(name)
        if name == "android:lStar":
            return '<attr name="android_lStar" format="float"/>'
        return re.sub(r'\s+format="[^"]*"', "", a.group(0)) if name.startswith("android:") else a.group(0)
    return re.sub(r"<attr\b[^>]*?/>|<attr\b[^>]*>.*?</attr>", attr, m.group(0), flags=re.S)


def package_of(d):
    return re.search(r'package="([^"]+)"', open(f"{d}/AndroidManifest.xml").read()).group(1)


def aapt():
    libs = sorted(d for d in glob.glob(f"{unpacked}/*") if os.path.isdir(f"{d}/res"))
    # material first, then appcompat, then the rest: the order of overlays
    libs.sort(key=lambda d: (0 if "/material-" in d else 1 if "/appcompat-" in d else 2, d))
    assets = f"{out}/assets"
    shutil.rmtree(assets, ignore_errors=True)
    for d in glob.glob(f"{unpacked}/*/assets") + [f"{proj}/src/main/assets"]:
        if os.path.isdir(d):
            shutil.copytree(d, assets, dirs_exist_ok=True)
    os.makedirs(assets, exist_ok=True)
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", f"{proj}/src/main/AndroidManifest.xml", "-S", f"{proj}/src/main/res"]
    for d in libs:
        cmd += ["-S", f"{d}/res"]
    cmd += ["-A", assets, "-I", FRAMEWORK, "-J", gen, "-F", f"{out}/resources.ap_"]
    subprocess.run(cmd, check=True)
    library_r(sorted(glob.glob(f"{unpacked}/*")))


def library_r(libs):
    """Each library's R holds the names of its own R.txt, with the app's values."""
    app_r = glob.glob(f"{gen}/**/R.java", recursive=True)[0]
    src = re.sub(r"/\*.*?\*/", "", open(app_r, encoding="utf-8").read(), flags=re.S)
    values = {}
    for cls, body in re.findall(r"public static final class (\w+) \{(.*?)\n    \}", src, flags=re.S):
        for name, value in re.findall(r"public static final int(?:\[\])? (\w+)\s*=\s*([^;]+);", body):
            values[(cls, name)] = value
    for d in libs:
        if not os.path.exists(f"{d}/R.txt"):
            continue
        pkg = package_of(d)
        fields = {}
        for line in open(f"{d}/R.txt"):
            p = line.split(None, 3)
            if len(p) >= 3 and (p[1], p[2]) in values:
                fields.setdefault(p[1], []).append((p[0], p[2]))
        if not fields:
            continue
        body = "".join(f"  public static final class {cls} {{\n" + "".join(
            f"    public static {t} {n} = {values[(cls, n)]};\n" for t, n in fs) + "  }\n"
            for cls, fs in fields.items())
        path = f"{gen}/{pkg.replace('.', '/')}/R.java"
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "w") as f:
            f.write(f"package {pkg};\n\npublic final class R {{\n{body}}}\n")


def jni():
    os.makedirs(f"{out}/native", exist_ok=True)
    inc = f"{java_home}/include"
    subprocess.run(["gcc", "-shared", "-fPIC", "-O2", f"-I{inc}", f"-I{inc}/linux",
                    *glob.glob(f"{proj}/src/main/cpp/*.c"), "-o", f"{out}/native/liblamejni.so",
                    "-lmp3lame"], check=True)


def robolectric_config():
    d = f"{out}/test-classes/com/android/tools"
    os.makedirs(d, exist_ok=True)
    with open(f"{d}/test_config.properties", "w") as f:
        f.write(f"android_merged_manifest={proj}/src/main/AndroidManifest.xml\n"
                f"android_merged_assets={out}/assets\n"
                f"android_resource_apk={out}/resources.ap_\n"
                "android_custom_package=com.zalrino.doc2mp3\n")


os.makedirs(classes, exist_ok=True)
unpack()
aapt()
jni()
robolectric_config()
