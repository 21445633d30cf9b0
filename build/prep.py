#!/usr/bin/env python3
"""Prepares the Maven build of this Android app; run before `mvn` (the README's commands do).

Many AndroidX poms name their AAR dependencies as jars, so Maven alone can neither resolve nor
use them. This script lets Maven collect the dependency graph of LIBRARIES, fetches every
artifact with its real type, unpacks the AARs (classes, resources, manifest package), builds the
app's resources and every library's R class with Debian's aapt, and writes .deps/pom.xml: the
parent of pom.xml, holding each jar as a system-scoped dependency. It also writes the
test_config.properties through which Robolectric finds the merged manifest and resources.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, '.deps')
M2 = os.path.expanduser('~/.m2/repository')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
DEP_PLUGIN = 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1'

LIBRARIES = [
    'org.jetbrains.kotlin:kotlin-stdlib:2.2.21',
    'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2',
    'androidx.compose.runtime:runtime-android:1.9.4',
    'androidx.compose.ui:ui-android:1.9.4',
    'androidx.compose.animation:animation-android:1.9.4',
    'androidx.compose.foundation:foundation-layout-android:1.9.4',
    'androidx.compose.foundation:foundation-android:1.9.4',
    'androidx.compose.material:material-ripple-android:1.9.3',
    'androidx.compose.material3:material3-android:1.3.2',
    'androidx.compose.material:material-icons-extended-android:1.7.8',
    'androidx.activity:activity-compose:1.10.1',
    'androidx.lifecycle:lifecycle-process:2.9.2',
    'androidx.lifecycle:lifecycle-viewmodel-compose-android:2.9.2',
    'androidx.lifecycle:lifecycle-runtime-compose-android:2.9.2',
    'androidx.core:core-ktx:1.16.0',
    'androidx.savedstate:savedstate-android:1.3.3',
    'androidx.documentfile:documentfile:1.1.0',
    'androidx.work:work-runtime:2.10.3',
    'androidx.media3:media3-exoplayer:1.8.0',
    'androidx.media3:media3-session:1.8.0',
    'io.coil-kt.coil3:coil-compose-android:3.3.0',
    'io.coil-kt.coil3:coil-network-okhttp-jvm:3.3.0',
    'io.coil-kt.coil3:coil-network-core-android:3.3.0',
    'sh.calvin.reorderable:reorderable-android:2.4.3',
    'com.squareup.okhttp3:okhttp:4.12.0',
    # tests
    'junit:junit:4.13.2',
    'org.robolectric:robolectric:4.18.1',
    'androidx.compose.ui:ui-test-junit4-android:1.9.3',
    'androidx.work:work-testing:2.9.1',
]

# Versions fixed for both types (jar and aar): exact ranges in the poms and duplicate old copies.
PINS = {
    'androidx.compose.runtime': ('1.9.4', ['runtime', 'runtime-saveable', 'runtime-annotation']),
    'androidx.compose.ui': ('1.9.4', ['ui', 'ui-geometry', 'ui-graphics', 'ui-text', 'ui-unit', 'ui-util']),
    'androidx.compose.animation': ('1.9.4', ['animation', 'animation-core']),
    'androidx.compose.foundation': ('1.9.4', ['foundation', 'foundation-layout']),
    'androidx.compose.material': ('1.9.3', ['material-ripple']),
    'androidx.work': ('2.10.3', ['work-runtime', 'work-runtime-ktx']),
    'androidx.collection': ('1.5.0', ['collection', 'collection-ktx']),
    'androidx.annotation': ('1.9.1', ['annotation']),
    'androidx.activity': ('1.10.1', ['activity', 'activity-ktx', 'activity-compose']),
    'androidx.lifecycle': ('2.9.2', ['lifecycle-common', 'lifecycle-runtime', 'lifecycle-runtime-ktx', 'lifecycle-viewmodel',
                                     'lifecycle-viewmodel-ktx', 'lifecycle-viewmodel-savedstate', 'lifecycle-livedata',
                                     'lifecycle-livedata-core', 'lifecycle-livedata-core-ktx', 'lifecycle-process',
                                     'lifecycle-runtime-compose', 'lifecycle-viewmodel-compose', 'lifecycle-service']),
    'androidx.savedstate': ('1.3.3', ['savedstate', 'savedstate-ktx', 'savedstate-compose']),
    'androidx.core': ('1.16.0', ['core', 'core-ktx']),
}
EXACT = ['org.robolectric:nativeruntime-dist-compat:1.0.19', 'androidx.compose.material:material-icons-core-android:1.7.8',
         'androidx.compose.ui:ui-test-android:1.9.3', 'androidx.compose.ui:ui-test:1.9.3']


def mvn(pom, *args):
    cmd = ['mvn', '-B', '-q', '-f', pom, *args]
    if subprocess.call(cmd, cwd=ROOT) != 0:
        sys.exit('prep: failed: ' + ' '.join(cmd))


def dependency(g, a, v, t='jar', extra=''):
    return (f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
            f'<type>{t}</type>{extra}</dependency>')


def project(name, body):
    return (f'<?xml version="1.0" encoding="UTF-8"?>\n<project xmlns="http://maven.apache.org/POM/4.0.0">'
            f'<modelVersion>4.0.0</modelVersion><groupId>de.jaltazo</groupId><artifactId>{name}</artifactId>'
            f'<version>1</version><packaging>pom</packaging>\n{body}\n</project>\n')


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w') as f:
        f.write(text)


def packaging(g, a, v):
    pom = os.path.join(M2, *g.split('.'), a, v, f'{a}-{v}.pom')
    text = open(pom, encoding='utf-8', errors='replace').read() if os.path.exists(pom) else ''
    m = re.search(r'<packaging>\s*([\w.-]+)\s*</packaging>', text)
    kind = m.group(1) if m else 'jar'
    return {'bundle': 'jar', 'maven-plugin': 'jar'}.get(kind, kind)


def collect():
    managed = []
    for g, (v, names) in PINS.items():
        for n in names:
            for suffix in ('', '-android', '-jvm'):
                managed += [dependency(g, n + suffix, v, t) for t in ('jar', 'aar')]
    for coords in EXACT:
        g, a, v = coords.split(':')
        managed += [dependency(g, a, v, t) for t in ('jar', 'aar')]
    deps = [dependency(*c.split(':')) for c in LIBRARIES]
    write(os.path.join(OUT, 'libraries.xml'), project('ohrwerk-libraries',
          '<dependencyManagement><dependencies>\n' + '\n'.join(managed) + '\n</dependencies></dependencyManagement>'
          '<dependencies>\n' + '\n'.join(deps) + '\n</dependencies>'))
    tgf = os.path.join(OUT, 'tree.tgf')
    mvn(os.path.join(OUT, 'libraries.xml'), f'{DEP_PLUGIN}:tree', '-DoutputType=tgf', f'-DoutputFile={tgf}')
    found = {}
    for line in open(tgf):
        if line.startswith('#'):
            break
        g, a, _t, v = line.split()[1].split(':')[:4]
        # JetBrains' multiplatform copies duplicate the androidx classes; skiko is for desktops.
        if g == 'de.jaltazo' or g.startswith(('org.jetbrains.compose', 'org.jetbrains.androidx', 'org.jetbrains.skiko')):
            continue
        if (g, a) not in found or version_key(v) > version_key(found[g, a]):
            found[g, a] = v
    # Where a multiplatform library has an Android variant, its JVM variant is a duplicate.
    return [(g, a, v) for (g, a), v in found.items()
            if not (a.endswith('-jvm') and (g, a[:-4] + '-android') in found)]


def version_key(v):
    return [int(x) if x.isdigit() else 0 for x in re.split(r'[.-]', v)]


def fetch(found):
    typed = [(g, a, v, packaging(g, a, v)) for g, a, v in found]
    typed = [x for x in typed if x[3] in ('jar', 'aar')]
    none = '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions>'
    write(os.path.join(OUT, 'fetch.xml'), project('ohrwerk-fetch',
          '<dependencies>\n' + '\n'.join(dependency(*x, extra=none) for x in typed) + '\n</dependencies>'))
    mvn(os.path.join(OUT, 'fetch.xml'), f'{DEP_PLUGIN}:resolve')
    return [(x, os.path.join(M2, *x[0].split('.'), x[1], x[2], f'{x[1]}-{x[2]}.{x[3]}')) for x in typed]


def fix_resources(res):
    """aapt 1 reads AAR resources after two edits: aapt2's <id name=".."/> and API 31's lStar."""
    for folder, _, files in os.walk(res):
        for name in files:
            if not name.endswith('.xml'):
                continue
            path = os.path.join(folder, name)
            text = open(path, encoding='utf-8').read()
            new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            new = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', new)
            if new != text:
                open(path, 'w', encoding='utf-8').write(new)


def unpack(artifacts):
    jars, res_dirs, packages = [], [], []
    for (g, a, v, t), path in artifacts:
        if t == 'jar':
            # Multiplatform root artifacts hold only Kotlin metadata; the native runtime holds no classes.
            names = zipfile.ZipFile(path).namelist() if zipfile.is_zipfile(path) else []
            if any(n.endswith('.class') or n.startswith('native/') for n in names):
                jars.append(path)
            continue
        target = os.path.join(OUT, 'aar', f'{g}.{a}-{v}')
        shutil.rmtree(target, ignore_errors=True)
        with zipfile.ZipFile(path) as z:
            z.extractall(target)
        libs = os.path.join(target, 'libs')
        for jar in [os.path.join(target, 'classes.jar')] + (
                [os.path.join(libs, n) for n in sorted(os.listdir(libs))] if os.path.isdir(libs) else []):
            if os.path.exists(jar):
                jars.append(jar)
        manifest = open(os.path.join(target, 'AndroidManifest.xml'), encoding='utf-8').read()
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = os.path.join(target, 'res')
        if os.path.isdir(res) and os.listdir(res):
            fix_resources(res)
            res_dirs.append(res)
        if os.path.exists(os.path.join(target, 'R.txt')) and package not in packages:
            packages.append(package)
    return jars, res_dirs, packages


def resources(res_dirs, packages):
    gen, classes = os.path.join(OUT, 'r-src'), os.path.join(OUT, 'r-classes')
    for d in (gen, classes):
        shutil.rmtree(d, ignore_errors=True)
        os.makedirs(d)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'), '-I', FRAMEWORK,
           '-S', os.path.join(ROOT, 'src/main/res')]
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['--extra-packages', ':'.join(packages), '-F', os.path.join(OUT, 'app.ap_'), '-J', gen]
    if subprocess.call(cmd) != 0:
        sys.exit('prep: aapt failed')
    sources = [os.path.join(d, f) for d, _, fs in os.walk(gen) for f in fs if f.endswith('.java')]
    if subprocess.call(['javac', '-nowarn', '-d', classes, *sources]) != 0:
        sys.exit('prep: javac failed on R')
    jar = os.path.join(OUT, 'r.jar')
    if subprocess.call(['jar', 'cf', jar, '-C', classes, '.']) != 0:
        sys.exit('prep: jar failed on R')
    write(os.path.join(OUT, 'test-config/com/android/tools/test_config.properties'),
          f'android_merged_manifest={os.path.join(ROOT, "src/main/AndroidManifest.xml")}\n'
          f'android_resource_apk={os.path.join(OUT, "app.ap_")}\n'
          'android_custom_package=de.jaltazo.ohrwerk\n')
    return jar


def main():
    os.makedirs(OUT, exist_ok=True)
    jars, res_dirs, packages = unpack(fetch(collect()))
    jars.insert(0, resources(res_dirs, packages))
    deps = []
    for i, jar in enumerate(jars):
        deps.append(f'<dependency><groupId>ohrwerk.libraries</groupId><artifactId>lib{i}</artifactId><version>1</version>'
                    f'<scope>system</scope><systemPath>{jar}</systemPath></dependency>')
    write(os.path.join(OUT, 'pom.xml'), project('ohrwerk-parent', '<dependencies>\n' + '\n'.join(deps) + '\n</dependencies>'))
    print(f'prep: {len(jars)} jars, {len(res_dirs)} resource folders')


if __name__ == '__main__':
    main()
