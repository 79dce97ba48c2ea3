#!/usr/bin/env python3
"""The Android steps Maven has no plugin for, with Debian's aapt (v1).

unpack AARS CLASSES RES
    Unzips each AAR's classes (and libs/*.jar) into CLASSES, and its res/, R.txt and package name
    into RES/<aar>/, rewriting what only aapt2 reads into the form aapt v1 takes.
aapt MANIFEST APP_RES ASSETS LIB_RES OUT
    Links the app's resources (first) with the libraries' (overlays) into OUT/resources.apk,
    writes R.java for the app and each library package into OUT/r, and Robolectric's
    test_config.properties into OUT/test-config.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack(aars, classes, res_out):
    os.makedirs(classes, exist_ok=True)
    shutil.rmtree(res_out, ignore_errors=True)
    services = {}
    for name in sorted(os.listdir(aars)):
        if not name.endswith(".aar"):
            continue
        lib = name[:-4]
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            for entry in aar.namelist():
                if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                    extract_jar(aar.read(entry), classes, services)
                elif entry.startswith("res/") and not entry.endswith("/") and keep_res_dir(entry):
                    target = os.path.join(res_out, lib, entry)
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    data = aar.read(entry)
                    if entry.endswith(".xml"):
                        data = rewrite_xml(entry, data.decode("utf-8")).encode("utf-8")
                    with open(target, "wb") as f:
                        f.write(data)
                elif entry in ("R.txt", "AndroidManifest.xml"):
                    os.makedirs(os.path.join(res_out, lib), exist_ok=True)
                    with open(os.path.join(res_out, lib, entry), "wb") as f:
                        f.write(aar.read(entry))
        inline_macros(os.path.join(res_out, lib, "res"))
    define_missing_attrs(res_out)
    for path, lines in services.items():
        os.makedirs(os.path.dirname(os.path.join(classes, path)), exist_ok=True)
        with open(os.path.join(classes, path), "w") as f:
            f.write("\n".join(lines) + "\n")


def extract_jar(data, classes, services):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/"):
                continue
            if entry.startswith("META-INF/"):
                if entry.startswith("META-INF/services/"):
                    lines = services.setdefault(entry, [])
                    for line in jar.read(entry).decode().splitlines():
                        if line.strip() and line not in lines:
                            lines.append(line)
                    continue
                if not entry.endswith(".kotlin_module"):
                    continue
            target = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(target), exist_ok=True)
            with open(target, "wb") as f:
                f.write(jar.read(entry))


def keep_res_dir(entry):
    """aapt v1 knows qualifiers up to API 29: folders for v30 and later are dropped."""
    folder = entry.split("/")[1]
    m = re.search(r"-v(\d+)$", folder)
    return not (m and int(m.group(1)) >= 30)


def rewrite_xml(entry, text):
    folder = entry.split("/")[1]
    if folder.startswith("values"):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'<id name="([^"]+)">([^<]*)</id>', r'<item type="id" name="\1">\2</item>', text)
        text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                      r'<item type="dimen" name="\1" format="fraction">\2</item>', text)
        text = re.sub(r"<declare-styleable.*?</declare-styleable>", fix_styleable, text, flags=re.S)
    else:
        text = re.sub(r'"@id/', '"@+id/', text)
    return text


def fix_styleable(m):
    seen = set()
    out = []
    for line in m.group(0).split("\n"):
        a = re.search(r'<attr name="([^"]+)"', line)
        if a:
            if a.group(1) in seen and line.strip().endswith("/>"):
                continue
            seen.add(a.group(1))
            if a.group(1).startswith("android:"):
                line = re.sub(r'\s+format="[^"]*"', "", line)
        out.append(line)
    return "\n".join(out)


def inline_macros(res):
    """aapt v1 has no <macro>: each @macro/name is replaced by its value."""
    macros = {}
    files = []
    for root, _, names in os.walk(res):
        for n in names:
            if n.endswith(".xml"):
                files.append(os.path.join(root, n))
    for path in files:
        text = open(path, encoding="utf-8").read()
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
            macros[name] = value.strip()
    if not macros:
        return
    for path in files:
        text = open(path, encoding="utf-8").read()
        new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        for _ in range(3):
            new = re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros.get(m.group(1), m.group(0)), new)
        if new != text:
            open(path, "w", encoding="utf-8").write(new)


def define_missing_attrs(res_out):
    """aapt2 accepts a styleable's attr that no library defines; aapt v1 needs a definition."""
    defined, used = set(), {}
    for lib in os.listdir(res_out):
        values = os.path.join(res_out, lib, "res", "values", "values.xml")
        if not os.path.exists(values):
            continue
        text = open(values, encoding="utf-8").read()
        outside = re.sub(r"<declare-styleable.*?</declare-styleable>", "", text, flags=re.S)
        defined.update(re.findall(r'<attr\b[^>]*name="([^"]+)"', outside))
        styleables = "".join(re.findall(r"<declare-styleable.*?</declare-styleable>", text, flags=re.S))
        for tag in re.findall(r"<attr\b[^>]*>", styleables):
            name = re.search(r'name="([^"]+)"', tag).group(1)
            if "format=" in tag or not tag.endswith("/>"):
                defined.add(name)
            else:
                used.setdefault(lib, set()).add(name)
    for lib, names in used.items():
        missing = sorted(n for n in names - defined if ":" not in n)
        if missing:
            with open(os.path.join(res_out, lib, "res", "values", "aapt1_attrs.xml"), "w") as f:
                f.write("<resources>\n%s</resources>\n" % "".join(
                    '  <attr name="%s" format="reference|dimension|boolean|integer|string"/>\n' % n
                    for n in missing))
            defined.update(missing)


def lstar_apk(out):
    """framework-res is API 29; androidx.core declares android:lStar (API 31), given here by id."""
    base = os.path.join(out, "lstar")
    os.makedirs(os.path.join(base, "res", "values"), exist_ok=True)
    with open(os.path.join(base, "AndroidManifest.xml"), "w") as f:
        f.write('<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n')
    with open(os.path.join(base, "res", "values", "values.xml"), "w") as f:
        f.write('<resources><attr name="lStar" format="float"/>'
                '<public type="attr" name="lStar" id="0x01010647"/></resources>\n')
    apk = os.path.join(out, "lstar.apk")
    subprocess.run(["aapt", "package", "-f", "-x", "-M", os.path.join(base, "AndroidManifest.xml"),
                    "-S", os.path.join(base, "res"), "-F", apk], check=True)
    return apk


def aapt(manifest, app_res, assets, lib_res, out):
    os.makedirs(out, exist_ok=True)
    libs = sorted(d for d in os.listdir(lib_res) if os.path.isdir(os.path.join(lib_res, d, "res")))
    r_dir = os.path.join(out, "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(out, "resources.apk")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", manifest, "-S", app_res]
    for lib in libs:
        cmd += ["-S", os.path.join(lib_res, lib, "res")]
    cmd += ["-I", FRAMEWORK, "-I", lstar_apk(out), "-A", assets, "-J", r_dir, "-F", apk,
            "--output-text-symbols", out]
    subprocess.run(cmd, check=True)
    symbols = read_symbols(os.path.join(out, "R.txt"))
    for lib in sorted(os.listdir(lib_res)):
        rtxt = os.path.join(lib_res, lib, "R.txt")
        if not os.path.exists(rtxt) or os.path.getsize(rtxt) == 0:
            continue
        package = re.search(r'package="([^"]+)"',
                            open(os.path.join(lib_res, lib, "AndroidManifest.xml")).read()).group(1)
        write_r(package, read_symbols(rtxt), symbols, r_dir)
    config = os.path.join(out, "test-config", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n"
                % (os.path.abspath(manifest), os.path.abspath(apk), package))


def read_symbols(path):
    rows = {}
    for line in open(path):
        parts = line.split(" ", 3)
        if len(parts) == 4:
            rows[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return rows


def write_r(package, wanted, symbols, r_dir):
    target = os.path.join(r_dir, *package.split("."), "R.java")
    if os.path.exists(target):
        return
    by_type = {}
    for (rtype, name) in wanted:
        if (rtype, name) in symbols:
            by_type.setdefault(rtype, []).append((name,) + symbols[(rtype, name)])
    lines = ["package %s;" % package, "", "public final class R {"]
    for rtype in sorted(by_type):
        lines.append("  public static final class %s {" % rtype)
        for name, jtype, value in sorted(by_type[rtype]):
            lines.append("    public static final %s %s = %s;" % (jtype, name, value))
        lines.append("  }")
    lines.append("}")
    os.makedirs(os.path.dirname(target), exist_ok=True)
    with open(target, "w") as f:
        f.write("\n".join(lines) + "\n")


if __name__ == "__main__":
    if sys.argv[1] == "unpack":
        unpack(*sys.argv[2:5])
    elif sys.argv[1] == "aapt":
        aapt(*sys.argv[2:7])
