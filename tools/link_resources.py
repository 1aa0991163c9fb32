#!/usr/bin/env python3
"""Resource step of the Maven build (generate-sources), in place of Gradle's Android plugin.

Unpacks the AARs that maven-dependency-plugin copied to target/aar: their classes go to
target/classes (target/test-classes for target/aar/test), their res is rewritten into forms
that Debian's aapt (aapt1) reads. Then aapt links src/main/res with them into
target/resources.ap_, keeping every id of the given R.java at its number through a generated
public.xml, and writes the R classes of the library packages to target/generated-sources/r.
Last, it writes the test_config.properties from which Robolectric loads the binary resources.
"""
import glob, os, re, shutil, subprocess, xml.dom.minidom, zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(BASE, "target")
LIBRARY_R = ("androidx.activity androidx.appcompat androidx.appcompat.resources androidx.cardview "
             "androidx.constraintlayout.widget androidx.coordinatorlayout androidx.core "
             "androidx.customview.poolingcontainer androidx.drawerlayout androidx.fragment "
             "androidx.lifecycle.runtime androidx.lifecycle.viewmodel androidx.recyclerview "
             "androidx.savedstate androidx.startup androidx.swiperefreshlayout androidx.transition "
             "androidx.viewpager2 androidx.work coil3.core com.google.android.gms.base "
             "com.google.android.gms.common com.google.android.material").split()


def aar_order():
    """The AARs of pom.xml, each library before the libraries it depends on (its res wins)."""
    pom = open(os.path.join(BASE, "pom.xml")).read()
    items = re.findall(r"<groupId>([^<]+)</groupId><artifactId>([^<]+)</artifactId>"
                       r"<version>([^<]+)</version><type>aar</type></artifactItem>", pom)
    names = {a: (g, v) for g, a, v in items}
    repo = os.path.expanduser("~/.m2/repository")
    deps = {}
    for a, (g, v) in names.items():
        text = open(os.path.join(repo, *g.split("."), a, v, f"{a}-{v}.pom")).read()
        deps[a] = [d for d in re.findall(r"<artifactId>([^<]+)</artifactId>", text) if d in names and d != a]
    order, seen = [], set()

    def visit(a):
        if a not in seen:
            seen.add(a)
            for d in deps[a]:
                visit(d)
            order.append(a)
    for a in sorted(names):
        visit(a)
    return [(a, names[a][1]) for a in reversed(order)]


def extract_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or re.match(r"libs/.*\.jar$", name):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if not entry.endswith("/") and entry != "META-INF/MANIFEST.MF":
                            jar.extract(entry, dest)


def extract_inline_attrs(path):
    """Moves each <aapt:attr> block into a file of its own beside it, as aapt2 does."""
    doc = xml.dom.minidom.parse(path)
    root = doc.documentElement
    base = os.path.splitext(os.path.basename(path))[0]
    kind = os.path.basename(os.path.dirname(path)).split("-")[0]
    blocks = [e for e in doc.getElementsByTagName("aapt:attr")]
    for n, block in reversed(list(enumerate(blocks))):
        child = [c for c in block.childNodes if c.nodeType == c.ELEMENT_NODE][0]
        for k, v in root.attributes.items():
            if k.startswith("xmlns:") and not child.hasAttribute(k):
                child.setAttribute(k, v)
        name = f"{base}__aapt_{n}"
        with open(os.path.join(os.path.dirname(path), name + ".xml"), "w") as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml())
        block.parentNode.setAttribute(block.getAttribute("name"), f"@{kind}/{name}")
        block.parentNode.removeChild(block)
    with open(path, "w") as out:
        out.write(doc.toxml())


def rewrite_res(src, dest, macros):
    shutil.copytree(src, dest)
    for path in glob.glob(os.path.join(dest, "*", "*.xml")):
        text = open(path, encoding="utf-8").read()
        new = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], text)
        new = re.sub(r"[ \t]*<macro name=[^>]*>[^<]*</macro>\n?", "", new)
        new = re.sub(r"<id name=\"(\w+)\"\s*/>", r'<item type="id" name="\1"/>', new)
        new = re.sub(r"(<declare-styleable.*?</declare-styleable>)",
                     lambda m: re.sub(r'<attr format="[^"]*" (name="android:\w+")', r"<attr \1", m.group(1)),
                     new, flags=re.S)
        new = re.sub(r'<dimen name="(\w+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen">\2</item>', new)
        if "/layout" in path:
            new = new.replace('"@id/', '"@+id/')
        if new != text:
            open(path, "w", encoding="utf-8").write(new)
        if "<aapt:attr" in new:
            extract_inline_attrs(path)


def public_xml(app_res):
    """public.xml for every resource of the given R.java, at the number R.java gives it."""
    names = {}
    for path in glob.glob(os.path.join(app_res, "values*", "*.xml")):
        for n in re.findall(r'name="([\w.]+)"', open(path, encoding="utf-8").read()):
            names[n.replace(".", "_")] = n
    r = open(os.path.join(BASE, "src/main/java/com/drarevo/android/R.java")).read()
    lines = []
    for kind, body in re.findall(r"static final class (\w+) \{(.*?)\n  \}", r, re.S):
        for field, value in re.findall(r"int (\w+) = (\d+);", body):
            lines.append(f'  <public type="{kind}" name="{names.get(field, field)}" id="{int(value):#010x}"/>')
    return "<resources>\n" + "\n".join(lines) + "\n</resources>\n"


def main():
    aars = os.path.join(T, "aar")
    for aar in glob.glob(os.path.join(aars, "*.aar")):
        extract_classes(aar, os.path.join(T, "classes"))
    for aar in glob.glob(os.path.join(aars, "test", "*.aar")):
        extract_classes(aar, os.path.join(T, "test-classes"))

    framework = os.path.join(T, "framework.apk")
    with zipfile.ZipFile(os.path.join(aars, "framework.jar")) as jar, zipfile.ZipFile(framework, "w") as apk:
        for name in jar.namelist():
            if name in ("AndroidManifest.xml", "resources.arsc") or name.startswith("res/"):
                apk.writestr(jar.getinfo(name), jar.read(name))

    res = os.path.join(T, "res")
    shutil.rmtree(res, ignore_errors=True)
    libs = []
    for a, v in aar_order():
        with zipfile.ZipFile(os.path.join(aars, f"{a}-{v}.aar")) as z:
            if any(n.startswith("res/") for n in z.namelist()):
                z.extractall(os.path.join(res, "raw-" + a), [n for n in z.namelist() if n.startswith("res/")])
                libs.append(a)
    macros = {}
    for path in glob.glob(os.path.join(res, "raw-*", "res", "values*", "*.xml")):
        macros.update(re.findall(r'<macro name="(\w+)">([^<]*)</macro>', open(path, encoding="utf-8").read()))
    for a in libs:
        rewrite_res(os.path.join(res, "raw-" + a, "res"), os.path.join(res, a), macros)
    app = os.path.join(res, "app")
    shutil.copytree(os.path.join(BASE, "src/main/res"), app)
    open(os.path.join(app, "values", "public.xml"), "w").write(public_xml(app))

    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"),
               "-I", framework, "-J", gen, "-F", os.path.join(T, "resources.ap_"),
               "--extra-packages", ":".join(LIBRARY_R), "-S", app]
    for a in libs:
        command += ["-S", os.path.join(res, a)]
    if subprocess.run(command).returncode:
        raise SystemExit("aapt failed")
    # The app keeps its given R.java.
    os.remove(os.path.join(gen, "com", "drarevo", "android", "R.java"))

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as out:
        out.write(f"android_merged_manifest={os.path.join(BASE, 'src/main/AndroidManifest.xml')}\n"
                  f"android_resource_apk={os.path.join(T, 'resources.ap_')}\n"
                  "android_custom_package=com.drarevo.android\n")


main()
